/*
 * Robolectric tests of the screens that call the web service. Each test starts from a full launch
 * that waits for the app to fill in its mobile number. Most requests go to AppHost.stub(), whose
 * base URL and recorded feedback the tests check. answer and down instead point Config.http_header
 * at a local HttpServer with a fixed reply or at a closed port, and that setting holds from then
 * on. Requests finish on worker threads, so checks go through until. until advances the main
 * looper by 20 ms and sleeps 20 ms per round for up to 12 s. toast waits for the given text and
 * then clears it so a later wait cannot match an old toast.
 */
package com.obtenia.appspeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.appspeed.model.AppDownloadDBModel;
import com.obtenia.base.BaseData;
import com.obtenia.base.DBModel;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.XListView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The screens that talk to the web service, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class,
		AppHost.RealTabSpec.class, AppHost.NoSdkSandbox.class})
public class WebJobsTest {

	private static AppspeedActivity start() throws Exception {
		AppHost.prepareDevice();
		AppspeedActivity main = AppHost.launch(null);
		// Start-up is complete only once mobileNo is non-empty. Later tests compare this number
		// with stored data and with page URLs.
		assertTrue(until(() -> !BaseApplication.getInstance().mobileNo.isEmpty()));
		return main;
	}

	/** Like AppHost.idleUntil, but lets the main looper's clock run so screens lay out. */
	private static boolean until(Callable<Boolean> cond) throws Exception {
		// The 12-second limit is wall-clock time. Each round both moves the looper clock and
		// sleeps, so worker threads can run and post their results to the main thread.
		long end = System.currentTimeMillis() + 12000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		return true;
	}

	private static void toast(String text) throws Exception {
		assertTrue(text, until(() -> text.equals(ShadowToast.getTextOfLatestToast())));
		// The reset means a later call for the same text waits for a new toast instead of matching
		// this one.
		ShadowToast.reset();
	}

	/** The next activity the app started with this action, waiting for worker threads. */
	private static Intent started(String action) throws Exception {
		// A one-element array lets the lambda hand the found intent back.
		Intent[] i = {null};
		assertTrue(until(() -> {
			while ((i[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null && !action.equals(i[0].getAction())) ;
			return i[0] != null;
		}));
		return i[0];
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		return AppHost.next(cls);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int star(Activity a, int id) {
		// Returns the drawable resource the image was created from, so star icons can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The web service is down: a closed port on this machine. */
	private static void down() throws Exception {
		// Port 0 gets a free port, and closing the socket right away leaves nothing listening
		// there, so requests to it fail to connect.
		ServerSocket s = new ServerSocket(0);
		s.close();
		com.obtenia.base.utils.Config.http_header = "http://127.0.0.1:" + s.getLocalPort() + "/port/";
	}

	/** A local web service that answers every request with body. */
	private static void answer(String body) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets status 200 and the same UTF-8 body, with its exact length given up
		// front.
		s.createContext("/", ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		com.obtenia.base.utils.Config.http_header = "http://127.0.0.1:" + s.getAddress().getPort() + "/port/";
	}

	private static void drag(View v, float x1, float y1, float x2, float y2) {
		// A swipe made of a press, a midpoint move, the end move and a release, spread over 120 ms
		// of event time, so it reads as a fling rather than a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static MoreAppActivity weekly(AppspeedActivity main) throws Exception {
		MoreAppActivity more = open(AppHost.tab(main, R.id.radio_button0, "tab_tag_home"), R.id.linearMore, MoreAppActivity.class);
		XListView list = more.findViewById(R.id.applist);
		// Waits for 7 items, with more than 4 children laid out so that the rows used later
		// already exist.
		assertTrue(until(() -> list.getCount() == 7 && list.getChildCount() > 4));
		return more;
	}

	private static void loadMore(XListView list) {
		// Builds the view for the last item and clicks it, which makes the list request the next
		// page.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
	}

	/** Queued: in the download list, or already fetched when the transfer was quick. */
	private static boolean queued(String pkg) {
		return BaseApplication.getInstance().getDownload().isDownloading(pkg)
				|| BaseApplication.getInstance().getDownload().isDownloaded(pkg);
	}

	@Test
	public void updateCheckAtStart() throws Exception {
		AppspeedActivity main = start();
		assertEquals(BaseApplication.getInstance().mobileNo, DBModel.getDBData(AppHost.app(), "mobileno"));
		// Resuming the main activity runs the update check. The stub offers a newer version, so
		// the dialog appears, and its positive button opens the APK under the stub's files path.
		new Instrumentation().callActivityOnResume(main);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，有最新版本，是否要升级？", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(AppHost.stub().base() + "files/appspeed-1.1.apk", started(Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void updateAnswerAfterTheSettingsScreenClosedIsDropped() throws Exception {
		AppspeedActivity main = start();
		// Tapping update shows a progress dialog. Destroying the main activity before the answer
		// arrives must close it. Once the SettingActivity threads end, no new dialog may have
		// replaced it.
		AppHost.tab(main, R.id.radio_button3, "tab_tag_set").findViewById(R.id.update).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		assertFalse(progress.isShowing());
		assertTrue(AppHost.threadsEnd(5000, SettingActivity.class.getName()));
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeDialogOnlyWhenNewer() throws Exception {
		// The installed version is set to 1.1, the version in the stub's APK name. Resume then
		// shows no dialog, a manual check shows the already-latest toast, and the stored mobile
		// number stays the same.
		shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName()).versionName = "1.1";
		AppspeedActivity main = start();
		String no = BaseApplication.getInstance().mobileNo;
		new Instrumentation().callActivityOnResume(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.tab(main, R.id.radio_button3, "tab_tag_set").findViewById(R.id.update).performClick();
		toast("亲，您已安装了最新版本!");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(no, DBModel.getDBData(AppHost.app(), "mobileno"));
	}

	@Test
	public void guessYouLike() throws Exception {
		AppspeedActivity main = start();
		LikeAppActivity like = open(AppHost.tab(main, R.id.radio_button0, "tab_tag_home"), R.id.linearLike, LikeAppActivity.class);
		GridView grid = like.findViewById(R.id.gridView);
		// The stub returns six apps, and all six must be laid out.
		assertTrue(until(() -> grid.getCount() == 6 && grid.getChildCount() == 6));
		assertEquals("轻读书架", ((TextView) grid.getChildAt(0).findViewById(R.id.txtName)).getText());
		assertTrue(AppHost.threadsEnd(3000, LikeAppActivity.class.getName(), "android.os.Looper"));
		// After the first load ends, the server is switched to one that returns an empty apps
		// array. A refresh then shows the no-new-content toast and keeps the six items.
		answer("{\"apps\":[]}");
		like.findViewById(R.id.submit).performClick();
		toast("亲，此次未获取更新的内容，请重试!");
		assertEquals(6, grid.getCount());
		// Item 1 opens the details screen, and appData.icon then loads in the background.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AppInfoActivity info = AppHost.next(AppInfoActivity.class);
		assertEquals("随手记事", text(info, R.id.txtTitle));
		assertTrue(until(() -> BaseApplication.getInstance().appData.icon != null));
	}

	@Test
	public void weeklyPicks() throws Exception {
		// The installed reader, the paused download record and the APK file created after start
		// give the first three rows their states. A fourth app with none of these is the plain
		// download case.
		AppHost.install("com.example.reader", "阅读", 0);
		// a download left unfinished by an earlier run comes back paused
		new AppDownloadDBModel(AppHost.app()).insert("u", "com.example.runner", "0", "", "", "100", "跑酷小兵");
		AppspeedActivity main = start();
		new File(Utils.getSDCardPath() + "/download/com.example.notes.apk").createNewFile();
		MoreAppActivity more = weekly(main);
		ViewFlipper flipper = more.findViewById(R.id.adview);
		ViewGroup dots = more.findViewById(R.id.adline);
		// There are three banner pages and three dots, and the dot of the current page is
		// disabled.
		assertTrue(until(() -> flipper.getChildCount() == 3 && dots.getChildCount() == 3));
		assertFalse(dots.getChildAt(0).isEnabled());
		assertTrue(AppHost.threadsEnd(3000, MoreAppActivity.class.getName(), "android.os.Looper"));
		// A right-to-left drag moves to page 1 and moves the disabled dot with it. The flipper
		// then advances by itself to page 2.
		drag(flipper, 300, 50, 100, 50);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertTrue(until(() -> flipper.getDisplayedChild() == 2));
		// Clicking the banner opens the link of page 2 with ACTION_VIEW.
		flipper.performClick();
		assertEquals(AppHost.stub().base() + "gotoInfo.action#n3", started(Intent.ACTION_VIEW).getDataString());

		XListView list = more.findViewById(R.id.applist);
		String[] buttons = {"启动", "下载中", "安装", "下载"};
		// In row child i + 1, the button has id i. The four expected labels follow the states set
		// up before launch.
		for (int i = 0; i < 4; i++)
			assertEquals(buttons[i], ((TextView) list.getChildAt(i + 1).findViewById(i)).getText());
		// The first button launches the installed app, the second adds the paused app to the
		// queue, the third opens the existing APK for install, and the fourth queues the weather
		// app.
		list.getChildAt(1).findViewById(0).performClick();
		assertEquals("com.example.reader", started(Intent.ACTION_MAIN).getComponent().getPackageName());
		list.getChildAt(2).findViewById(1).performClick();
		toast("已经添加到下载队列中!");
		list.getChildAt(3).findViewById(2).performClick();
		assertEquals("application/vnd.android.package-archive", started(Intent.ACTION_VIEW).getType());
		list.getChildAt(4).findViewById(3).performClick();
		toast("成功添加到下载队列中!");
		assertTrue(queued("com.example.weather"));

		// Each page adds 5 items, so the count goes from 7 to 12. Pulling down refreshes back to
		// the first page (7), and loading again restores 12.
		loadMore(list);
		assertTrue(until(() -> list.getCount() == 12));
		drag(list, 50, 10, 50, 400);
		assertTrue(until(() -> list.getCount() == 7));
		loadMore(list);
		assertTrue(until(() -> list.getCount() == 12));
		assertEquals("方块拼图", ((MoreAppData) list.getItemAtPosition(6)).name);
		// The title must equal the name stored in the download record inserted before launch.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("跑酷小兵", text(AppHost.next(AppInfoActivity.class), R.id.txtTitle));
	}

	/** Binds a cell to an app whose icon the server holds back, then to an app with a loaded icon; the late icon must not land. */
	private static void lateIcon(Function<ArrayList<BaseData>, BaseAdapter> adapterFor, int iconId, ViewGroup parent) throws Exception {
		// The server blocks each reply until hold is released, so the first app's icon arrives
		// only after its cell has been rebound.
		CountDownLatch hold = new CountDownLatch(1);
		byte[] png = Files.readAllBytes(new File("stubs/data/files/icon_chess.png").toPath());
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		s.start();
		ArrayList<BaseData> apps = new ArrayList<BaseData>();
		for (String icon : new String[] {"http://127.0.0.1:" + s.getAddress().getPort() + "/late.png", AppHost.stub().base() + "files/icon_notes.png"}) {
			MoreAppData a = new MoreAppData();
			a.pkgname = a.name = icon;
			a.iconurl = icon;
			apps.add(a);
		}
		MoreAppData late = (MoreAppData) apps.get(0), loaded = (MoreAppData) apps.get(1);
		BaseAdapter adapter = adapterFor.apply(apps);
		// The second app's icon is loaded first so it is ready when the cell is rebound to it.
		adapter.getView(1, null, parent);
		assertTrue(until(() -> loaded.icon != null));
		// A fresh cell is bound to the held-back app and then reused for the loaded app. Releasing
		// the hold lets the late icon finish, but the cell must still show the loaded app's icon.
		View cell = adapter.getView(0, null, parent);
		adapter.getView(1, cell, parent);
		hold.countDown();
		assertTrue(until(() -> late.icon != null));
		assertSame(loaded.icon, cell.findViewById(iconId).getBackground());
		// Stopping this server means each call of lateIcon works with its own server.
		s.stop(0);
	}

	@Test
	public void aLateIconStaysOffACellReusedForAnotherApp() throws Exception {
		Activity home = AppHost.tab(start(), R.id.radio_button0, "tab_tag_home");
		LikeAppActivity like = open(home, R.id.linearLike, LikeAppActivity.class);
		lateIcon(apps -> new MoreGridViewAdapter(like, apps), R.id.imgApp, like.findViewById(R.id.gridView));
		MoreAppActivity more = open(home, R.id.linearMore, MoreAppActivity.class);
		lateIcon(apps -> new ListAppViewAdapter(more, apps, null), R.id.iconImg, more.findViewById(R.id.applist));
	}

	@Test
	public void pastTheLastPage() throws Exception {
		XListView list = weekly(start()).findViewById(R.id.applist);
		loadMore(list);
		// The counts grow 7 → 12 → 14, so the last page is short. A further request must toast
		// that nothing is left and keep 14.
		assertTrue(until(() -> list.getCount() == 12));
		loadMore(list);
		assertTrue(until(() -> list.getCount() == 14));
		loadMore(list);
		toast("亲，已无更多内容，敬请期待!");
		assertEquals(14, list.getCount());
	}

	@Test
	public void appDetails() throws Exception {
		AppspeedActivity main = start();
		LikeAppActivity like = open(AppHost.tab(main, R.id.radio_button0, "tab_tag_home"), R.id.linearLike, LikeAppActivity.class);
		GridView grid = like.findViewById(R.id.gridView);
		assertTrue(until(() -> grid.getChildCount() == 6));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AppInfoActivity info = AppHost.next(AppInfoActivity.class);
		assertEquals("随手记事", text(info, R.id.title));
		// Every field must show the stub's values for the second app, each behind its label.
		assertEquals("下载:52310", text(info, R.id.txtDownload));
		assertEquals("大小:29.63KB", text(info, R.id.txtSize));
		assertEquals("类型:工具", text(info, R.id.txtType));
		assertEquals("时间:2026-11-02", text(info, R.id.txtTime));
		assertEquals("随时记录灵感与待办，支持分类与搜索。", text(info, R.id.infoText));
		assertEquals("9", text(info, R.id.txtBig));
		// The star images at positions 4 and 5 must come from star1 and star3.
		assertEquals(R.drawable.star1, star(info, R.id.s4));
		assertEquals(R.drawable.star3, star(info, R.id.s5));
		assertTrue(until(() -> info.findViewById(R.id.iconImg).getBackground() == BaseApplication.getInstance().appData.icon));
		ViewGroup shots = info.findViewById(R.id.imglists);
		assertTrue(until(() -> shots.getChildCount() == 2));

		View btn = info.findViewById(R.id.submit);
		assertEquals("下载", ((TextView) btn).getText());
		// The download button checks storage in order: the card must be mounted, then there must
		// be enough free space. 100 blocks with 1 free fails, and 50000 free passes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		btn.performClick();
		toast("请插入内存卡后，请重试!");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		btn.performClick();
		toast("内存不足，请清除内存后重试!");
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		btn.performClick();
		toast("成功添加到下载队列中!");
		assertTrue(queued("com.example.notes"));
	}

	@Test
	public void newsTab() throws Exception {
		AppspeedActivity main = start();
		Activity news = AppHost.tab(main, R.id.radio_button2, "tab_tag_news");
		WebView web = news.findViewById(R.id.webView);
		// The page URL carries the mobile number as mobileUniqueNo.
		String url = AppHost.stub().base() + "gotoInfo.action?mobileUniqueNo=" + BaseApplication.getInstance().mobileNo;
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, news.findViewById(R.id.txtIng).getVisibility());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// When the page finishes, the loading text is hidden and the web view is shown.
		client.onPageFinished(web, url);
		assertEquals(View.GONE, news.findViewById(R.id.txtIng).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(client.shouldOverrideUrlLoading(web, "rtsp://127.0.0.1/live"));
		assertEquals("rtsp://127.0.0.1/live", started(Intent.ACTION_VIEW).getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, AppHost.stub().base() + "files/demo.mp4"));
		assertEquals("video/*", started(Intent.ACTION_VIEW).getType());
		String apk = AppHost.stub().base() + "files/com.example.notes.apk";
		// A download started from the page opens the APK URL with ACTION_VIEW.
		shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 30340);
		assertEquals(apk, started(Intent.ACTION_VIEW).getDataString());
	}

	private static MsgActivity feedback(AppspeedActivity main) {
		return open(AppHost.tab(main, R.id.radio_button3, "tab_tag_set"), R.id.message, MsgActivity.class);
	}

	@Test
	public void feedback() throws Exception {
		MsgActivity msg = feedback(start());
		// An empty message is refused with a toast. A filled one is sent, thanked, closes the
		// screen and appears in the stub's feedback list.
		msg.findViewById(R.id.submitMsg).performClick();
		toast("请输入您的意见!");
		((EditText) msg.findViewById(R.id.edtMsg)).setText("希望增加夜间模式");
		msg.findViewById(R.id.submitMsg).performClick();
		toast("亲，感谢您反馈的宝贵意见，我们会尽快处理!");
		assertTrue(msg.isFinishing());
		assertTrue(AppHost.stub().feedbacks.contains("希望增加夜间模式"));
	}

	@Test
	public void feedbackRefusedStays() throws Exception {
		MsgActivity msg = feedback(start());
		// A server reply of "0" counts as a refusal: the error toast is shown and the screen stays
		// open.
		answer("0");
		((EditText) msg.findViewById(R.id.edtMsg)).setText("好");
		msg.findViewById(R.id.submitMsg).performClick();
		toast("亲，您提交意见反馈异常，请重试!");
		assertFalse(msg.isFinishing());
	}

	@Test
	public void failureToastsWhenServiceDown() throws Exception {
		AppspeedActivity main = start();
		Activity set = AppHost.tab(main, R.id.radio_button3, "tab_tag_set");
		MsgActivity msg = open(set, R.id.message, MsgActivity.class);
		// With the service down, the update check, feedback, the liked-apps list and the weekly
		// list each show the same network toast, and the weekly banner stays empty.
		down();
		set.findViewById(R.id.update).performClick();
		toast("亲，网络不给力，请重试!");
		((EditText) msg.findViewById(R.id.edtMsg)).setText("好");
		msg.findViewById(R.id.submitMsg).performClick();
		toast("亲，网络不给力，请重试!");
		assertFalse(msg.isFinishing());
		Activity home = AppHost.tab(main, R.id.radio_button0, "tab_tag_home");
		open(home, R.id.linearLike, LikeAppActivity.class);
		toast("亲，网络不给力，请重试!");
		MoreAppActivity more = open(home, R.id.linearMore, MoreAppActivity.class);
		toast("亲，网络不给力，请重试!");
		assertEquals(0, ((ViewFlipper) more.findViewById(R.id.adview)).getChildCount());
	}
}
