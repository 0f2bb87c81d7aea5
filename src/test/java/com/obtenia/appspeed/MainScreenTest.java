/*
 * Checks how AppspeedActivity starts: the SD card folders it creates, the services it starts, and
 * five tabs switched by radio buttons, with only the selected button given a background. It also
 * covers the "show=pic" extra, the first-run guide tracked by the "fshow" key in DBModel, the help
 * page, and back closing the other open activities. Each test prepares a fresh device through
 * AppHost and launches the main screen itself.
 */
package com.obtenia.appspeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.obtenia.base.DBModel;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.ScrollLayout;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Start, first-run guide, help and exit. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class,
		AppHost.RealTabSpec.class, AppHost.NoSdkSandbox.class})
public class MainScreenTest {

	@Before
	public void setUp() {
		AppHost.prepareDevice();
	}

	private static RadioButton radio(AppspeedActivity main, int id) {
		return (RadioButton) main.findViewById(id);
	}

	@Test
	public void startShowsFiveTabsAndSwitchesWithOneHighlight() throws Exception {
		AppspeedActivity main = AppHost.launch(null);
		assertTrue(new File(Utils.getSDCardPath() + Config.downloadFile).isDirectory());
		assertTrue(new File(Utils.getSDCardPath() + Config.downloadIcon).isDirectory());
		// AppHost records service starts in order.
		assertEquals(Arrays.asList(SpeedService.class.getName(), "com.obtenia.jgservice.service.TimeService",
				"com.obtenia.jgservice.service.AppService"), AppHost.services);
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("tab_tag_home", main.getTabHost().getCurrentTabTag());
		assertTrue(main.getLocalActivityManager().getActivity("tab_tag_home") instanceof HomeActivity);

		int[] ids = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4};
		String[] tags = {"tab_tag_home", "tab_tag_screen", "tab_tag_news", "tab_tag_set", "tab_tag_download"};
		// Walking from the last tab to the first checks that only the clicked button ever has a
		// background.
		for (int n = ids.length - 1; n >= 0; n--) {
			radio(main, ids[n]).performClick();
			assertEquals(tags[n], main.getTabHost().getCurrentTabTag());
			for (int k = 0; k < ids.length; k++) {
				assertEquals(k == n, radio(main, ids[k]).getBackground() != null);
			}
		}
		assertTrue(main.getLocalActivityManager().getActivity("tab_tag_set") instanceof SettingActivity);
	}

	@Test
	public void showPicExtraOpensScreenshotsTab() throws Exception {
		// The extra makes the screenshots tab the one shown at start, in place of home.
		AppspeedActivity main = AppHost.launch(new Intent().putExtra("show", "pic"));
		assertEquals("tab_tag_screen", main.getTabHost().getCurrentTabTag());
		assertNotNull(radio(main, R.id.radio_button1).getBackground());
		assertNull(radio(main, R.id.radio_button0).getBackground());
		radio(main, R.id.radio_button0).performClick();
		assertEquals("tab_tag_home", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void guideOpensOncePerVersionAndStoresIt() throws Exception {
		AppHost.launch(null);
		ScrollLayoutActivity guide = AppHost.next(ScrollLayoutActivity.class);
		assertNotNull(guide);
		ScrollLayout pages = (ScrollLayout) guide.findViewById(R.id.ScrollLayout);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.llayout);
		// The dot for the current page is disabled, which marks it as selected.
		assertFalse(dots.getChildAt(0).isEnabled());
		swipeLeft(pages);
		assertEquals(1, pages.getCurScreen());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		// Tapping a dot jumps to its page, which then disables that dot.
		dots.getChildAt(2).performClick();
		assertFalse(dots.getChildAt(2).isEnabled());

		guide.findViewById(R.id.startBtn).performClick();
		assertTrue(guide.isFinishing());
		// Pressing start stores the current version, and a later launch skips the guide.
		assertEquals("1.0", DBModel.getDBData(AppHost.app(), "fshow"));
		AppHost.launch(null);
		assertNull(AppHost.next(ScrollLayoutActivity.class));

		// A stored version other than the current one, here an older 0.9, brings the guide back.
		DBModel.saveDBData(AppHost.app(), "fshow", "0.9");
		AppHost.launch(null);
		assertNotNull(AppHost.next(ScrollLayoutActivity.class));
	}

	private static void swipeLeft(ScrollLayout pages) {
		long t = SystemClock.uptimeMillis();
		int w = pages.getWidth(), y = pages.getHeight() / 2;
		// Sends nine events 100 ms apart: down at 90% of the width, eight moves of 10% each, and
		// up at 10%, so an 80% drag over 0.9 s.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
	}

	@Test
	public void helpPageIsShownFromSettings() throws Exception {
		AppspeedActivity main = AppHost.launch(null);
		radio(main, R.id.radio_button3).performClick();
		main.getLocalActivityManager().getActivity("tab_tag_set").findViewById(R.id.help).performClick();
		HelpActivity help = AppHost.next(HelpActivity.class);
		WebView web = (WebView) help.findViewById(R.id.webHelp);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/help.html", url);
		assertTrue(new String(readAll(help.getAssets().open("help.html")), "UTF-8").contains("截图"));
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads until read returns 0 or -1.
		for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
		return out.toByteArray();
	}

	@Test
	public void backOnMainScreenFinishesEveryRegisteredActivity() throws Exception {
		AppspeedActivity main = AppHost.launch(null);
		ScrollLayoutActivity guide = AppHost.next(ScrollLayoutActivity.class);
		radio(main, R.id.radio_button3).performClick();
		main.getLocalActivityManager().getActivity("tab_tag_set").findViewById(R.id.help).performClick();
		HelpActivity help = AppHost.next(HelpActivity.class);

		// Back on the main screen is handled, and it also finishes the guide and help, which are
		// separate activities.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(main.isFinishing());
		assertTrue(guide.isFinishing());
		assertTrue(help.isFinishing());
	}
}
