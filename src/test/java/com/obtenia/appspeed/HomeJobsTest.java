/*
 * Exercises the home tab and the app picker from a fresh launch. The Before method installs two
 * user apps, plus one app flagged FLAG_SYSTEM and one flagged FLAG_UPDATED_SYSTEM_APP. Tests open
 * the picker from the home grid or the add button, then check grid labels, checkmarks and the
 * names AppDBModel stores per package. Helpers idle the main looper before reading views, pause
 * and resume the main screen the way the host does after the picker finishes, and deliver package
 * broadcasts by creating the manifest's receiver directly.
 */
package com.obtenia.appspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obtenia.appspeed.model.AppDBModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home grid, adding apps and package events, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class, AppHost.RealTabSpec.class,
		AppHost.NoSdkSandbox.class})
public class HomeJobsTest {
	private static final String CHESS = "com.example.chess", MUSIC = "com.example.music";

	@Before
	public void device() throws Exception {
		AppHost.prepareDevice();
		AppHost.install(CHESS, "象棋", 0);
		AppHost.install(MUSIC, "音乐", 0);
		// Every picker list expected below names only the two user apps, never these two flagged
		// ones.
		AppHost.install("com.android.settings", "设置", ApplicationInfo.FLAG_SYSTEM);
		AppHost.install("com.android.gallery", "图库", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
	}

	private static HomeActivity home(AppspeedActivity main) {
		return (HomeActivity) main.getLocalActivityManager().getActivity("tab_tag_home");
	}

	private static GridView grid(Activity a) {
		// Idling first lets posted adapter updates reach the views before the grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) a.findViewById(R.id.gridView);
	}

	private static List<String> names(GridView g) {
		List<String> l = new ArrayList<String>();
		// Reads only the laid-out child views, so names are the visible tiles in order.
		for (int i = 0; i < g.getChildCount(); i++) {
			l.add(((TextView) g.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
		}
		return l;
	}

	private static View mark(GridView g, int i) {
		return g.getChildAt(i).findViewById(R.id.imgState);
	}

	private static void tap(GridView g, int i) {
		g.performItemClick(g.getChildAt(i), i, i);
		// Idling after the click runs any handler work it posted before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the app picker the app started and waits for its list. */
	private static AppActivity apps() throws Exception {
		AppActivity a = AppHost.next(AppActivity.class);
		// Waits until the grid has an adapter; the result is not asserted.
		AppHost.idleUntil(5000, () -> grid(a).getAdapter() != null);
		return a;
	}

	/** The host brings the main screen back to the front (its tab resumes). */
	private static void back(AppspeedActivity main) {
		// A pause and resume pair lets the current tab run its resume path and reload the home
		// grid.
		new Instrumentation().callActivityOnPause(main);
		new Instrumentation().callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host delivers a broadcast to the receivers the manifest declares for it (Robolectric drops their data scheme). */
	private static void broadcast(Intent i) throws Exception {
		List<ResolveInfo> rs = AppHost.app().getPackageManager().queryBroadcastReceivers(i, 0);
		// Exactly one receiver must match. It is called with the original intent, so the package
		// data is kept.
		assertEquals(1, rs.size());
		for (ResolveInfo r : rs) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(AppHost.app(), i);
		}
	}

	private static String started() {
		Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void emptyHomeOffersAddAndLinks() throws Exception {
		HomeActivity home = home(AppHost.launch(null));
		assertEquals(View.VISIBLE, home.findViewById(R.id.linear).getVisibility());
		assertEquals(View.GONE, grid(home).getVisibility());
		// Clears starts made during launch, so started() returns the activity each link opens.
		shadowOf(AppHost.app()).clearNextStartedActivities();
		home.findViewById(R.id.linearLike).performClick();
		assertEquals(LikeAppActivity.class.getName(), started());
		home.findViewById(R.id.linearMore).performClick();
		assertEquals(MoreAppActivity.class.getName(), started());
		home.findViewById(R.id.btnAdd).performClick();
		assertEquals(AppActivity.class.getName(), started());
	}

	@Test
	public void addAppsListsUserAppsAndSavesChecked() throws Exception {
		AppspeedActivity main = AppHost.launch(null);
		home(main).findViewById(R.id.btnAdd).performClick();
		AppActivity a = apps();
		GridView g = grid(a);
		assertEquals(Arrays.asList("象棋", "音乐"), names(g));
		assertTrue(AppHost.threadsEnd(3000, AppActivity.class.getName(), "android.os.Looper"));
		// Taps toggle the mark: chess is tapped once and ends checked, music twice and ends
		// unchecked.
		tap(g, 0);
		tap(g, 1);
		tap(g, 1);
		assertEquals(View.VISIBLE, mark(g, 0).getVisibility());
		assertEquals(View.GONE, mark(g, 1).getVisibility());
		a.findViewById(R.id.submit).performClick();
		assertTrue(a.isFinishing());
		assertEquals("象棋", AppDBModel.getDBData(AppHost.app(), CHESS));
		// An unchecked app has no saved name, which reads back as an empty string.
		assertEquals("", AppDBModel.getDBData(AppHost.app(), MUSIC));
		back(main);
		GridView hg = grid(home(main));
		assertEquals(View.VISIBLE, hg.getVisibility());
		// The home grid adds the add tile after the saved apps.
		assertEquals(Arrays.asList("象棋", "我要添加"), names(hg));
		tap(hg, 1);
		// The add tile opens the picker, which now leaves out the app already on home.
		assertEquals(Arrays.asList("音乐"), names(grid(apps())));
	}

	@Test
	public void tapLaunchesAppOrDropsUninstalledOne() throws Exception {
		// A saved package that isn't installed still appears on home until it is tapped.
		AppDBModel.saveDBData(AppHost.app(), "com.example.gone", "已删");
		AppDBModel.saveDBData(AppHost.app(), CHESS, "象棋");
		AppspeedActivity main = AppHost.launch(null);
		GridView g = grid(home(main));
		assertEquals(Arrays.asList("已删", "象棋", "我要添加"), names(g));
		shadowOf(AppHost.app()).clearNextStartedActivities();
		tap(g, 0);
		assertEquals("此应用已经被卸载！", ShadowToast.getTextOfLatestToast());
		// Tapping it drops the tile, clears its record and starts nothing.
		assertEquals(Arrays.asList("象棋", "我要添加"), names(g));
		assertEquals("", AppDBModel.getDBData(AppHost.app(), "com.example.gone"));
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
		tap(g, 0);
		Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
		// An installed app launches at its package plus ".Main", and the main screen finishes.
		assertEquals(new ComponentName(CHESS, CHESS + ".Main"), i.getComponent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void deleteModeRemovesAndBackLeavesIt() throws Exception {
		AppDBModel.saveDBData(AppHost.app(), CHESS, "象棋");
		AppDBModel.saveDBData(AppHost.app(), MUSIC, "音乐");
		AppspeedActivity main = AppHost.launch(null);
		HomeActivity home = home(main);
		GridView g = grid(home);
		tap(g, 2);
		// With both apps saved, the picker has nothing left to offer.
		assertEquals(Arrays.asList(), names(grid(apps())));
		back(main);
		// A long click enters delete mode: app tiles show a disabled mark, and the add tile at
		// index 2 shows none.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mark(g, 0).getVisibility());
		assertFalse(mark(g, 0).isEnabled());
		assertEquals(View.GONE, mark(g, 2).getVisibility());
		// In delete mode a tap removes the app from home and from the database.
		tap(g, 0);
		assertEquals(Arrays.asList("音乐", "我要添加"), names(g));
		assertEquals("", AppDBModel.getDBData(AppHost.app(), CHESS));
		// Back only leaves delete mode; it does not finish the main screen.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, mark(g, 0).getVisibility());
		assertFalse(main.isFinishing());
		tap(g, 1);
		// The add tile is now at index 1, and the removed app is offered again.
		assertEquals(Arrays.asList("象棋"), names(grid(apps())));
	}

	@Test
	public void packageAddedListsNewApp() throws Exception {
		AppspeedActivity main = AppHost.launch(null);
		home(main).findViewById(R.id.btnAdd).performClick();
		assertEquals(Arrays.asList("象棋", "音乐"), names(grid(apps())));
		back(main);
		AppHost.install("com.example.flashlight", "手电筒", 0);
		// After the package-added broadcast, the picker lists the new app after the existing ones.
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.flashlight")));
		home(main).findViewById(R.id.btnAdd).performClick();
		assertEquals(Arrays.asList("象棋", "音乐", "手电筒"), names(grid(apps())));
	}
}
