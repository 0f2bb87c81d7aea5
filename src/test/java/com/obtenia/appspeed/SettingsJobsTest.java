/*
 * Robolectric tests that open the settings tab of a freshly launched main activity. Each test
 * checks what every toggle stores in DBModel under s1, s2 and s3, and the visible effect of that
 * toggle in the running service: the shake-to-screenshot listener, the notification, and the
 * floating SpotView in the window manager. Each test first calls start, which prepares the device,
 * registers an accelerometer and launches the app, and then settings to reach the tab. The
 * interval test checks the validation toasts of the edit box and what is stored under "delay".
 */
package com.obtenia.appspeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obtenia.base.DBModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The settings tab, its switches as SpeedService reads and mirrors them, the links and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class, AppHost.RealTabSpec.class,
		AppHost.NoSdkSandbox.class})
public class SettingsJobsTest {
	// NO_SD is the toast a shake should give once s1 is on, because start removes the SD card
	// after launch. REFUSED is the toast the interval check should give for non-numbers and for
	// values under 30.
	static final String NO_SD = "您的SD卡尚未准备好，请检查后重试!", REFUSED = "时间间隔只能为大于30的数字!";

	@Test
	public void switchesMirrorIntoTheServiceLinksOpenAndExitClosesAll() throws Exception {
		AppspeedActivity main = start();
		SettingActivity set = settings(main);
		assertEquals("检测升级(V1.0)", text(set, R.id.txtVersion));
		// With s1 on, a shake gets as far as the SD check and shows NO_SD.
		click(set, R.id.toggleButton1);
		assertEquals("1", db("s1"));
		shake();
		assertEquals(NO_SD, ShadowToast.getTextOfLatestToast());
		click(set, R.id.toggleButton1);
		assertEquals("0", db("s1"));
		// The reset makes a null latest toast prove that the shake with s1 off showed nothing,
		// instead of finding the earlier NO_SD still in place.
		ShadowToast.reset();
		shake();
		assertNull(ShadowToast.getTextOfLatestToast());
		click(set, R.id.toggleButton2);
		assertEquals("1", db("s2"));
		// With s2 on, the posted notification's content intent must carry the extra "screen" set
		// to "1". Turning s2 off must remove the notification.
		assertEquals("1", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("screen"));
		click(set, R.id.toggleButton2);
		assertEquals("0", db("s2"));
		assertNull(notification());
		// s3 starts on, so the first click turns it off and hides the corner view, and the second
		// click shows it again.
		click(set, R.id.toggleButton3);
		assertEquals("0", db("s3"));
		assertEquals(View.INVISIBLE, SpotView.getInstance().getVisibility());
		click(set, R.id.toggleButton3);
		assertEquals("1", db("s3"));
		assertTrue(SpotView.getInstance().isShown());
		click(set, R.id.help);
		assertNotNull(AppHost.next(HelpActivity.class));
		click(set, R.id.message);
		assertNotNull(AppHost.next(MsgActivity.class));
		click(set, R.id.account);
		AccountActivity account = AppHost.next(AccountActivity.class);
		// Exit only asks for confirmation: the main activity keeps running until the positive
		// button is pressed. Then both it and the account screen opened from settings must finish
		// within 1000 ms of idling.
		click(set, R.id.exit);
		assertFalse(main.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(1000, () -> main.isFinishing() && account.isFinishing()));
	}

	@Test
	public void intervalRefusesEmptyNonNumberAndUnder30() throws Exception {
		SettingActivity set = settings(start());
		// The box shows 30 even though db("delay") is still empty at this point, so the value
		// shown does not come from a stored delay.
		assertEquals("30", text(set, R.id.edtTime));
		save(set, "", "请输入时间间隔!");
		save(set, "abc", REFUSED);
		save(set, "29", REFUSED);
		assertEquals("", db("delay"));
		// "030" is accepted because it parses as 30 and the lower bound of 30 is inclusive. The
		// stored value is "30", without the leading zero.
		save(set, "030", "保存成功!");
		assertEquals("30", db("delay"));
	}

	@Test
	public void switchDefaultsAtFirstStart() throws Exception {
		SettingActivity set = settings(start());
		// With nothing stored, s1 and s2 read off and s3 reads on. No notification is posted and
		// the corner view is attached to the window.
		assertFalse(checked(set, R.id.toggleButton1) || checked(set, R.id.toggleButton2));
		assertTrue(checked(set, R.id.toggleButton3));
		assertNull(notification());
		assertTrue(windowViews().contains(SpotView.getInstance()));
		shake();
		// s1 is off by default, so a shake must not get as far as the SD check.
		assertNotEquals(NO_SD, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedSwitchesAreReadAtStart() throws Exception {
		// Values saved before launch must drive both the switch states and the service: the
		// notification is shown, no SpotView is attached, and a shake reaches the SD check.
		DBModel.saveDBData(AppHost.app(), "s1", "1");
		DBModel.saveDBData(AppHost.app(), "s2", "1");
		DBModel.saveDBData(AppHost.app(), "s3", "0");
		SettingActivity set = settings(start());
		assertTrue(checked(set, R.id.toggleButton1) && checked(set, R.id.toggleButton2));
		assertFalse(checked(set, R.id.toggleButton3));
		assertNotNull(notification());
		for (View v : windowViews()) assertFalse(v instanceof SpotView);
		shake();
		assertEquals(NO_SD, ShadowToast.getTextOfLatestToast());
		// Turning s3 on later attaches the corner view that was not added at start.
		click(set, R.id.toggleButton3);
		assertTrue(windowViews().contains(SpotView.getInstance()));
	}

	/** Launches with an accelerometer; the SD card is then removed, so a shake ends at the SD check. */
	private static AppspeedActivity start() throws Exception {
		// The accelerometer is registered before launch so it is present when the app asks for
		// one. The SD card is removed only after launch, so only later shakes find it missing.
		AppHost.prepareDevice();
		SensorManager sm = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AppspeedActivity main = AppHost.launch(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		return main;
	}

	private static SettingActivity settings(AppspeedActivity main) {
		return (SettingActivity) AppHost.tab(main, R.id.radio_button3, "tab_tag_set");
	}

	private static void save(SettingActivity set, String interval, String toast) {
		((TextView) set.findViewById(R.id.edtTime)).setText(interval);
		click(set, R.id.save);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void shake() {
		SensorManager sm = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The reading is 15 on x, 0 on y and 9.8 on z. It is strong enough to count as a shake, as
		// the NO_SD outcomes in these tests show.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {15, 0, 9.8f}).build());
	}

	private static android.app.Notification notification() {
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are looked up by SpeedService's index field, so this returns null when
		// nothing is posted under that id.
		return shadowOf(nm).getNotification(SpeedService.getInstance().index);
	}

	private static List<View> windowViews() {
		WindowManager wm = (WindowManager) AppHost.app().getSystemService(Context.WINDOW_SERVICE);
		// Returns the views added through the window manager, used here to see whether SpotView is
		// attached.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static void click(SettingActivity set, int id) {
		set.findViewById(id).performClick();
	}

	private static boolean checked(SettingActivity set, int id) {
		return ((CompoundButton) set.findViewById(id)).isChecked();
	}

	private static String text(SettingActivity set, int id) {
		return ((TextView) set.findViewById(id)).getText().toString();
	}

	private static String db(String name) {
		return DBModel.getDBData(AppHost.app(), name);
	}
}
