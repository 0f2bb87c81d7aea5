/*
 * Robolectric tests of the speed-up timer, of screenshots triggered by a shake or by the
 * notification, of the draggable corner button and of the screenshots tab. start prepares a device
 * in this state: the chess package is installed and saved in AppDBModel as the app to speed up, a
 * chosen package is the top task, there is one cached background process and one foreground
 * process, 1 GB of memory is free, and DCIM is empty. FreeingActivityManager records each package
 * the app kills and raises free memory to 3 GB, so the gain the app reports matches FREED.
 * Simulated time moves with idleMinutes on the main looper, and results from worker threads are
 * awaited through AppHost.idleUntil.
 */
package com.obtenia.appspeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.appspeed.model.AppDBModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.utils.ScreenShot;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The speed-up service, screenshots, the corner button and the screenshots tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class, AppHost.RealTabSpec.class,
		AppHost.NoSdkSandbox.class, SpeedJobsTest.FreeingActivityManager.class})
public class SpeedJobsTest {
	// DCIM is where screenshots are written and where the screenshots tab reads from. GAME is the
	// app chosen for speed-up, and BG is the background process the tests expect to be killed.
	static final String DCIM = "/mnt/sdcard/DCIM/", GAME = "com.example.chess", BG = "com.example.music";
	// FREED is the 3 GB left after a kill minus the 1 GB set by device(), which gives the 2 GB the
	// toast must report. SHOT_OK names the DCIM folder.
	static final String FREED = "释放了2.00GB内存", SHOT_OK = "截屏成功，文件保存在/mnt/sdcard/DCIM/目录下";
	// killed is static so that the shadow, which Robolectric creates, can write into it. start
	// clears it, so it holds only the current test's kills.
	static final List<String> killed = new ArrayList<String>();

	/** The device: killing a background process frees 2 GB. */
	@Implements(ActivityManager.class)
	public static class FreeingActivityManager extends ShadowActivityManager {
		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			// Every kill is recorded, and the memory reported afterwards is set to 3 GB, which is
			// 2 GB above the 1 GB that device() sets.
			killed.add(pkg);
			setMemoryInfo(memory(3L << 30));
		}
	}

	@Test
	public void timerSpeedsUpTheChosenForegroundAppEveryDelayMinutes() throws Exception {
		AppspeedActivity main = start(GAME);
		SettingActivity set = settings(main);
		((TextView) set.findViewById(R.id.edtTime)).setText("45");
		// Saving 45 does not move the first run. After 29 minutes the latest toast is still the
		// save toast, and the thirtieth minute brings the speed-up toast.
		set.findViewById(R.id.save).performClick();
		idleMinutes(29);
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		idleMinutes(1);
		String toast = ShadowToast.getTextOfLatestToast();
		// [1-9]\d* requires a whole percentage of at least 1 with no leading zero. The last line
		// must be exactly FREED.
		assertTrue(toast, toast.matches("(?s)游戏加速器提示:\r\n此次为您提升了[1-9]\\d*%速度\r\n" + FREED));
		// Only the cached background process is killed, and the chosen foreground game is spared.
		assertTrue(killed.contains(BG) && !killed.contains(GAME));
		assertEquals(1, history(main).getCount());
		// device() sets free memory back to 1 GB for the next round. From here the 45-minute
		// interval applies: 44 minutes add no record and the 45th adds the second one.
		device(GAME);
		idleMinutes(44);
		assertEquals(1, history(main).getCount());
		idleMinutes(1);
		assertEquals(2, history(main).getCount());
		// With another package as the top task, no speed-up is recorded even after a full
		// interval.
		device("com.example.other");
		idleMinutes(45);
		assertEquals(2, history(main).getCount());
	}

	@Test
	public void historyListsNewestFirstAtMost20() throws Exception {
		StringBuilder json = new StringBuilder("{\"data\":[");
		// Writes 20 stored entries, old0 to old19, to acc.json. After one speed-up the list stays
		// at 20 with the new record first, so old19 drops out and old18 is last.
		for (int i = 0; i < 20; i++) json.append(i > 0 ? "," : "").append("{\"time\":\"t\",\"desc\":\"old" + i + "\"}");
		write(AppHost.app().getFilesDir() + "/acc.json", json.append("]}").toString().getBytes("UTF-8"));
		AppspeedActivity main = start(GAME);
		idleMinutes(30);
		ListView list = history(main);
		assertEquals(20, list.getCount());
		assertTrue(((BaseData) list.getAdapter().getItem(0)).value.endsWith(FREED));
		assertEquals("old0", ((BaseData) list.getAdapter().getItem(1)).value);
		assertEquals("old18", ((BaseData) list.getAdapter().getItem(19)).value);
	}

	@Test
	public void screenshotByShakeAndByTheNotification() throws Exception {
		AppspeedActivity main = start(GAME);
		// The framebuffer file is written before any shake, because the screenshot reads from it.
		framebuffer();
		SettingActivity set = settings(main);
		set.findViewById(R.id.toggleButton1).performClick();
		set.findViewById(R.id.toggleButton2).performClick();
		// A z-reading of 12 must not start a screenshot and 15 must, so the shake threshold lies
		// between the two.
		shake(12);
		assertNotEquals("5秒后会自动截屏，请稍后", ShadowToast.getTextOfLatestToast());
		shake(15);
		assertEquals("5秒后会自动截屏，请稍后", ShadowToast.getTextOfLatestToast());
		// The shot is taken after a delay. idleUntil waits up to 8000 ms for the success toast.
		assertTrue(AppHost.idleUntil(8000, () -> SHOT_OK.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, shots().length);
		// More than a second passes between shots, so the two shots, each named by 14 digits, can
		// get distinct names and leave two files.
		Thread.sleep(1100);
		NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(SpeedService.getInstance().index);
		// Sending the content intent only records a service start here. The test passes that
		// recorded intent to onStartCommand itself so the notification path runs.
		n.contentIntent.send();
		SpeedService.getInstance().onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, 2);
		assertEquals("5秒后会自动截屏，请稍后", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.idleUntil(8000, () -> SHOT_OK.equals(ShadowToast.getTextOfLatestToast())));
		for (File f : shots()) assertTrue(f.getName().matches("\\d{14}\\.jpg") && f.length() > 0);
		assertEquals(2, shots().length);
	}

	@Test
	public void screenshotWithoutSdCardThenWithUnreadableFramebuffer() throws Exception {
		// First a shake with no SD card stops at the SD check. Then storage is mounted again but
		// the framebuffer path points at a file that does not exist, so the delayed shot ends in
		// the failure toast and no jpg is written.
		AppspeedActivity main = start(GAME);
		settings(main).findViewById(R.id.toggleButton1).performClick();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shake(15);
		assertEquals("您的SD卡尚未准备好，请检查后重试!", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ScreenShot.framebuffer = DCIM + "missing/fb0";
		shake(15);
		assertEquals("5秒后会自动截屏，请稍后", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.idleUntil(8000, () -> "截屏失败，请检查手机是否已获取root权限!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, shots().length);
	}

	@Test
	public void cornerButtonDragsDocksAndOpensTheDialog() throws Exception {
		AppspeedActivity main = start(GAME);
		SpotView sv = SpotView.getInstance();
		WindowManager.LayoutParams p = SpotView.params;
		int w = displayWidth();
		// touch turns screen coordinates into view coordinates. Dragging from (10,10) to (250,300)
		// moves the window by that delta, which gives x = 240 and y = 290.
		touch(sv, MotionEvent.ACTION_DOWN, 10, 10);
		touch(sv, MotionEvent.ACTION_MOVE, 250, 300);
		assertEquals(240, p.x);
		assertEquals(290, p.y);
		// Released to the right, the button docks against the right edge at x = display width −
		// button width.
		touch(sv, MotionEvent.ACTION_UP, 250, 300);
		assertEquals(w - p.width, p.x);
		// Pressing at 300 and releasing at 20 moves the button, so it docks left at x = 0 and no
		// dialog opens.
		touch(sv, MotionEvent.ACTION_DOWN, 300, 300);
		touch(sv, MotionEvent.ACTION_UP, 20, 300);
		assertEquals(0, p.x);
		assertNull(AppHost.next(DialogActivity.class));
		// A press and release at the same point counts as a tap, which opens DialogActivity and
		// finishes the main activity.
		DialogActivity d = tap(sv);
		assertTrue(main.isFinishing());
		// Destroying the main activity must hide the corner button.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		assertEquals(View.INVISIBLE, sv.getVisibility());
		// imageView4 runs a speed-up and closes the dialog, imageView2 opens an image picker,
		// imageView3 reopens the main activity, and imageView1 stops at the SD check when there is
		// no SD card.
		d.findViewById(R.id.imageView4).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(FREED) && d.isFinishing());
		tap(sv).findViewById(R.id.imageView2).performClick();
		Intent album = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		assertEquals("image/*", album.getType());
		tap(sv).findViewById(R.id.imageView3).performClick();
		assertEquals(AppspeedActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(sv).findViewById(R.id.imageView1).performClick();
		assertEquals("您的SD卡尚未准备好，请检查后重试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cornerButtonDocksToTheEdgeOfTheRotatedScreen() throws Exception {
		start(GAME);
		SpotView sv = SpotView.getInstance();
		int w = displayWidth();
		// Landscape widens the display. Once the view receives the new configuration, a release
		// near the right edge docks against the landscape width, not the width read at start.
		RuntimeEnvironment.setQualifiers("+land");
		int wl = displayWidth();
		assertTrue(wl > w);
		sv.dispatchConfigurationChanged(AppHost.app().getResources().getConfiguration());
		touch(sv, MotionEvent.ACTION_DOWN, 10, 10);
		touch(sv, MotionEvent.ACTION_UP, wl - 10, 10);
		assertEquals(wl - SpotView.params.width, SpotView.params.x);
	}

	@Test
	public void screenshotsTabListsAndFollowsTheFolder() throws Exception {
		AppspeedActivity main = start(GAME);
		// Two real images and one text file are written. Only the images count, so the title must
		// report 2.
		for (String shot : new String[] {"a.jpg", "b.png"}) {
			try (FileOutputStream out = new FileOutputStream(DCIM + shot)) {
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		write(DCIM + "c.txt", new byte[10]);
		main.findViewById(R.id.radio_button1).performClick();
		ScreenActivity screen = (ScreenActivity) main.getLocalActivityManager().getActivity("tab_tag_screen");
		TextView title = screen.findViewById(R.id.txtNum);
		GridView grid = screen.findViewById(R.id.gridView);
		assertTrue(AppHost.idleUntil(3000, () -> "共有2张截图".equals(title.getText().toString())));
		assertEquals(2, grid.getCount());
		// Waits for the threads AppHost.threadsEnd matches on these names to finish before a cell
		// is built.
		assertTrue(AppHost.threadsEnd(3000, ScreenActivity.class.getName(), "android.os.Looper"));
		Drawable cell = ((ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.iconImg)).getDrawable();
		// The thumbnail is a fifth of the image width: 200 px becomes 40.
		assertEquals(200 / 5, ((BitmapDrawable) cell).getBitmap().getWidth());
		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// A new file and a deleted file both show up without reopening the tab, each within 3000
		// ms.
		write(DCIM + "d.jpg", new byte[10]);
		assertTrue(AppHost.idleUntil(3000, () -> "共有3张截图".equals(title.getText().toString())));
		new File(DCIM + "a.jpg").delete();
		assertTrue(AppHost.idleUntil(3000, () -> grid.getCount() == 2));
	}

	/** Launches the app: chess installed and chosen for speed-up, top as the foreground app, an accelerometer, DCIM empty. */
	private static AppspeedActivity start(String top) throws Exception {
		AppHost.prepareDevice();
		// killed outlives each test, so it is emptied here.
		killed.clear();
		new File(DCIM).mkdirs();
		// Emptying DCIM keeps screenshots from earlier tests out of the counts.
		for (File f : new File(DCIM).listFiles()) f.delete();
		SensorManager sm = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AppHost.install(GAME, "Chess", 0);
		AppDBModel.saveDBData(AppHost.app(), GAME, "Chess");
		device(top);
		return AppHost.launch(null);
	}

	/** Running task on top, a background and a foreground process, 1 GB free. */
	private static void device(String top) {
		ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The package of the top task decides whether the timer acts. The timer test shows GAME
		// leads to a speed-up and any other package does not.
		task.topActivity = new ComponentName(top, top + ".Main");
		shadowOf(am).setTasks(Arrays.asList(task));
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(BG, 2, new String[] {BG});
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager.RunningAppProcessInfo fg = new ActivityManager.RunningAppProcessInfo(top, 3, new String[] {top});
		fg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Arrays.asList(bg, fg));
		// 1 GB is free before any kill, and FreeingActivityManager raises it to 3 GB.
		shadowOf(am).setMemoryInfo(memory(1L << 30));
	}

	private static ActivityManager.MemoryInfo memory(long avail) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = avail;
		return mi;
	}

	private static SettingActivity settings(AppspeedActivity main) {
		return (SettingActivity) AppHost.tab(main, R.id.radio_button3, "tab_tag_set");
	}

	private static ListView history(AppspeedActivity main) {
		settings(main).findViewById(R.id.account).performClick();
		return AppHost.next(AccountActivity.class).findViewById(R.id.accountlist);
	}

	private static void idleMinutes(int m) {
		// Runs the main-looper tasks that fall due within m minutes of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(m));
	}

	private static void shake(float a) {
		SensorManager sm = (SensorManager) AppHost.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Only z varies. The tests use 12 as too weak to count as a shake and 15 as a shake.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {0, 0, a}).build());
	}

	/** The framebuffer stand-in: one black RGBA frame of the default display. */
	private static void framebuffer() throws Exception {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) AppHost.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		File fb = File.createTempFile("fb0", null);
		// The size is width × height × 4 bytes, so a 320 × 480 display, for example, gives 614,400
		// bytes.
		write(fb.getPath(), new byte[dm.widthPixels * dm.heightPixels * 4]);
		ScreenShot.framebuffer = fb.getPath();
	}

	private static int displayWidth() {
		return ((WindowManager) AppHost.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	private static File[] shots() {
		// Only .jpg files are counted, so PNG or text files written by other steps are ignored.
		return new File(DCIM).listFiles((d, n) -> n.endsWith(".jpg"));
	}

	private static void touch(View v, int action, float x, float y) {
		// The event is built at screen coordinates and then shifted by the window's current x and
		// y, so the view gets positions relative to itself. These offsets are read again on every
		// call, so events stay correct after the window moves.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		e.offsetLocation(-SpotView.params.x, -SpotView.params.y);
		v.dispatchTouchEvent(e);
	}

	private static DialogActivity tap(SpotView sv) {
		// The press and release use the same point, so there is no movement. Because x = 10, the
		// button stays docked left.
		touch(sv, MotionEvent.ACTION_DOWN, 10, 300);
		touch(sv, MotionEvent.ACTION_UP, 10, 300);
		return AppHost.next(DialogActivity.class);
	}

	private static void write(String path, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		}
	}
}
