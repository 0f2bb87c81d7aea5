/*
 * Drives app downloads end to end under Robolectric. Each test opens the weekly picks from the
 * home tab and queues an app, then checks the download model, the files in the SD card's download
 * folder, the StubServer's recorded flags and Range headers, and the rows on the download tab.
 * Setting the SlowCard gate parks each AppDownloadThread at its storage-state check, so a pause,
 * resume or delete happens at a known point. The After method opens the gate and joins the parked
 * threads so no download outlives its test. Nulling the application's cached download model
 * simulates a restart.
 */
package com.obtenia.appspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtenia.appspeed.data.AppDownloadData;
import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.appspeed.model.AppDownloadDBModel;
import com.obtenia.appspeed.model.AppDownloadListModel;
import com.obtenia.appspeed.model.AppDownloadThread;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Downloads, queued from 本周推荐 and the details, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class, AppHost.RealTabSpec.class,
		AppHost.NoSdkSandbox.class, DownloadJobsTest.SlowCard.class})
public class DownloadJobsTest {

	/** SD card whose state check (made before each chunk is written) holds a download until the test lets one chunk pass. */
	@Implements(Environment.class)
	public static class SlowCard extends ShadowEnvironment {
		/**
		 * Null lets downloads run freely. When set, each check by a download thread takes one
		 * permit, so a gate of 1 lets the first check pass and blocks the second.
		 */
		static volatile Semaphore gate;
		/**
		 * Holds each download thread that has reached the gate, in order of first arrival. It is
		 * copy-on-write because download threads add to it while the test thread reads it; pause()
		 * takes the last entry and openGate joins them all.
		 */
		static final List<Thread> held = new CopyOnWriteArrayList<Thread>();

		@Implementation
		protected static String getExternalStorageState() {
			Semaphore g = gate;
			// Only download threads wait here; checks made on the test's own thread, as when
			// queueing, must never block.
			if (g != null && Thread.currentThread() instanceof AppDownloadThread) {
				// The contains check keeps one entry per thread, although the thread passes here
				// once per chunk.
				if (!held.contains(Thread.currentThread())) held.add(Thread.currentThread());
				// The wait ignores interrupts, so a parked thread moves on only when the test
				// releases a permit.
				g.acquireUninterruptibly();
			}
			// Falls through to the normal shadow, so setExternalStorageState still decides the
			// answer.
			return ShadowEnvironment.getExternalStorageState();
		}
	}

	private StubServer stub;
	private AppspeedActivity main;

	@Before
	public void start() throws Exception {
		AppHost.prepareDevice();
		stub = AppHost.stub();
		// Clears the recorded flags, ranges and held threads first, so counts and Range order see
		// only this test's requests.
		stub.flags.clear();
		stub.ranges.clear();
		SlowCard.held.clear();
		main = AppHost.launch(null);
	}

	@After
	public void openGate() throws Exception {
		// The gate is nulled before the permits go out, so threads that check later pass straight
		// through, while 100 permits free any thread already waiting.
		Semaphore g = SlowCard.gate;
		SlowCard.gate = null;
		if (g != null) g.release(100);
		// The join is bounded, so a stuck thread cannot hang the run. The resume test also calls
		// this mid-way.
		for (Thread t : SlowCard.held) t.join(10000);
	}

	@Test
	public void queuedFromWeeklyPicksDownloadsThenInstallsAndLaunches() throws Exception {
		MoreAppActivity more = more();
		MoreAppData md = pick(more, 0);
		assertEquals("成功添加到下载队列中!", toast(() -> tapButton(more, 0)));
		AppDownloadListModel m = model();
		// Waits for the item to reach the downloaded list and for a "1," flag for the package;
		// with the "0," flag that makes exactly two records.
		assertTrue(AppHost.idleUntil(10000, () -> m.downloaded.size() == 1 && stub.flags.contains("1," + md.pkgname)));
		assertEquals(2, stub.flags.size());
		assertTrue(stub.flags.contains("0," + md.pkgname));
		AppDownloadData ad = m.downloaded.get(0);
		// The partial .tmp file must be gone, and the final file must match byte for byte the APK
		// the stub serves.
		assertFalse(new File(ad.savepath + ".tmp").exists());
		assertArrayEquals(stubApk(md.pkgname), Files.readAllBytes(new File(ad.savepath).toPath()));

		DownloadActivity d = tab();
		assertEquals("正在下载(0)", text(d, R.id.txtDownloading));
		assertEquals("已下载(1)", text(d, R.id.txtDownloaded));
		// With nothing downloading, textView1 shows and textView2 hides; the restart check below
		// expects the reverse while a row remains.
		assertEquals(View.VISIBLE, d.findViewById(R.id.textView1).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.textView2).getVisibility());
		AppListViewCache row = cache(d, R.id.downloadedlist, 0);
		assertEquals("下载成功", row.getState().getText().toString());
		assertEquals(StringUtils.formatSize(md.size), row.getSize().getText().toString());

		// Before the package is installed, tapping a finished row opens the package installer on
		// the saved file.
		Intent i = started(() -> tapRow(d, R.id.downloadedlist, 0));
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals(Uri.fromFile(new File(ad.savepath)), i.getData());

		AppHost.install(md.pkgname, md.name, 0);
		// Once the package is installed, the same tap launches the app instead.
		assertEquals(md.pkgname, started(() -> tapRow(d, R.id.downloadedlist, 0)).getComponent().getPackageName());
	}

	@Test
	public void pauseResumesWithRangeFromBytesOnDiskAlsoAfterRestart() throws Exception {
		// One permit means the first chunk is written and the thread parks at the next check, so
		// some bytes are on disk when waitHeld returns.
		SlowCard.gate = new Semaphore(1);
		MoreAppActivity more = more();
		MoreAppData md = pick(more, 1);
		tapButton(more, 1);
		waitHeld();
		AppDownloadData ad = model().downloading.get(0);
		DownloadActivity d = tab();
		assertEquals("下载中", cache(d, R.id.downloadinglist, 0).getState().getText().toString());
		// pause() lets the parked chunk finish, so n is the .tmp length; the model's dfilesize
		// must agree with the disk.
		long n = pause(d);
		assertTrue(n > 0 && n < md.size);
		assertEquals(n, ad.dfilesize);
		AppListViewCache row = cache(d, R.id.downloadinglist, 0);
		assertEquals("暂停", row.getState().getText().toString());
		assertEquals(StringUtils.formatSize(n) + "/" + StringUtils.formatSize(md.size), row.getSize().getText().toString());
		// The progress bar shows a whole percentage; for example, 300 of 1000 bytes gives 30.
		assertEquals((int) (n * 100 / md.size), row.getProgressBar().getProgress());
		ListView dl = d.findViewById(R.id.downloadinglist);
		ad.state = 1;
		// A view first built while the row's state is 1 is recycled for state 2, and its progress
		// bar must then be visible again.
		View done = dl.getAdapter().getView(0, null, dl);
		ad.state = 2;
		assertEquals(View.VISIBLE, ((AppListViewCache) dl.getAdapter().getView(0, done, dl).getTag()).getProgressBar().getVisibility());

		// Tapping the paused row resumes it. One more permit lets the new thread write a chunk
		// before it parks again.
		tapRow(d, R.id.downloadinglist, 0);
		SlowCard.gate.release();
		waitHeld();
		long n2 = pause(d);
		assertTrue(n2 > n);

		// After this restart, the paused row, its count and its size must all come from the
		// database.
		forgetDownloads();
		main = AppHost.launch(null);
		d = tab();
		assertEquals("正在下载(1)", text(d, R.id.txtDownloading));
		assertEquals(View.GONE, d.findViewById(R.id.textView1).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.textView2).getVisibility());
		row = cache(d, R.id.downloadinglist, 0);
		assertEquals("暂停", row.getState().getText().toString());
		assertEquals(StringUtils.formatSize(n2) + "/" + StringUtils.formatSize(md.size), row.getSize().getText().toString());

		// Opening the gate lets the last resume run to the end without pauses.
		openGate();
		AppDownloadListModel m = model();
		tapRow(d, R.id.downloadinglist, 0);
		assertTrue(AppHost.idleUntil(10000, () -> m.downloaded.size() == 1));
		String s = "-" + md.size;
		// Each start asks for the range from the bytes already on disk to the total size. For
		// example, a 1000-byte APK paused at 300 and then 600 gives bytes=0-1000, bytes=300-1000
		// and bytes=600-1000.
		assertEquals(Arrays.asList("bytes=0" + s, "bytes=" + n + s, "bytes=" + n2 + s), stub.ranges);
		assertArrayEquals(stubApk(md.pkgname), Files.readAllBytes(new File(ad.savepath).toPath()));
	}

	@Test
	public void deleteWhileRunningRemovesFilesAndRecord() throws Exception {
		// The download is held at its second check, so the delete happens while the thread is
		// still alive.
		SlowCard.gate = new Semaphore(1);
		MoreAppActivity more = more();
		MoreAppData md = pick(more, 2);
		tapButton(more, 2);
		waitHeld();
		AppDownloadData ad = model().downloading.get(0);
		Thread t = ad.dThread;
		DownloadActivity d = tab();
		cache(d, R.id.downloadinglist, 0).getBtn().performClick();
		// Releasing the permit lets the thread go on and end; the join makes sure its cleanup is
		// done before the files are checked.
		SlowCard.gate.release();
		t.join(10000);
		assertFalse(new File(ad.savepath + ".tmp").exists());
		assertFalse(new File(ad.savepath).exists());
		Cursor c = new AppDownloadDBModel(AppHost.app()).select();
		assertEquals(0, c.getCount());
		c.close();
		// The delete must reach the server as a "3," flag for the package.
		assertTrue(AppHost.idleUntil(5000, () -> stub.flags.contains("3," + md.pkgname)));
		tick();
		assertEquals("正在下载(0)", text(d, R.id.txtDownloading));
		assertEquals(View.VISIBLE, d.findViewById(R.id.textView1).getVisibility());
		// The empty-state text opens LikeAppActivity.
		assertEquals(LikeAppActivity.class.getName(),
				started(() -> d.findViewById(R.id.textView1).performClick()).getComponent().getClassName());
	}

	@Test
	public void resumeFromAServerThatIgnoresTheRangeOrAnswersAnError() throws Exception {
		byte[] apk = stubApk("com.example.notes");
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the whole APK with status 200 for whole.apk, whatever Range was asked, and
		// answers 404 for every other path.
		s.createContext("/", ex -> {
			boolean whole = ex.getRequestURI().getPath().endsWith("whole.apk");
			byte[] b = whole ? apk : "not found".getBytes("UTF-8");
			ex.sendResponseHeaders(whole ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		AppDownloadDBModel db = new AppDownloadDBModel(AppHost.app());
		// Both records are inserted straight into the database, each marked at 100 bytes with a
		// matching 100-byte .tmp file, so a resume asks for a range.
		for (String did : new String[] {"whole", "gone"}) {
			String save = Utils.getSDCardPath() + "/download/" + did + ".apk";
			db.insert("http://127.0.0.1:" + s.getAddress().getPort() + "/" + did + ".apk", did, "0", "", save, "" + apk.length, did);
			db.updateDownloadSize(did, "100");
			Files.write(new File(save + ".tmp").toPath(), Arrays.copyOf(apk, 100));
		}
		db.close();
		forgetDownloads();
		DownloadActivity d = tab();
		AppDownloadListModel m = model();
		tapRow(d, R.id.downloadinglist, 0);
		// Although the server ignores the range, the result must be the full APK alone, not the
		// 100 stored bytes followed by the whole body.
		assertTrue(AppHost.idleUntil(10000, () -> m.downloaded.size() == 1));
		assertArrayEquals(apk, Files.readAllBytes(new File(m.downloaded.get(0).savepath).toPath()));
		// Once whole has moved to downloaded, gone is the only row in the downloading list, at
		// position 0.
		AppDownloadData gone = m.downloading.get(0);
		tapRow(d, R.id.downloadinglist, 0);
		// A 404 answer sets the row back to state 0 and leaves no final file.
		assertTrue(AppHost.idleUntil(10000, () -> gone.state == 0));
		assertFalse(new File(gone.savepath).exists());
		s.stop(0);
	}

	@Test
	public void queueRefusalsReachTheirToasts() throws Exception {
		// With zero permits the first download parks at once, so it stays queued while the
		// refusals are tried.
		SlowCard.gate = new Semaphore(0);
		MoreAppActivity more = more();
		assertEquals("成功添加到下载队列中!", toast(() -> tapButton(more, 0)));
		assertEquals("已经添加到下载队列中!", toast(() -> tapButton(more, 0)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the card removed, a new item is refused with a toast.
		assertEquals("请插入内存卡后，请重试!", toast(() -> tapButton(more, 1)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the storage directory with 100 blocks and none free or available, so the space
		// check made from the details screen fails.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		ListView list = more.findViewById(R.id.applist);
		// Position 3 is the third app, because position 0 of the list holds no app, as the +1 in
		// pick shows.
		list.performItemClick(row(list, 3), 3, 3);
		AppInfoActivity info = AppHost.next(AppInfoActivity.class);
		assertEquals("内存不足，请清除内存后重试!", toast(() -> info.findViewById(R.id.submit).performClick()));
		// Only the first queued download exists, so none of the refusals queued anything.
		assertEquals(1, model().downloading.size());
	}

	private MoreAppActivity more() throws Exception {
		main.getLocalActivityManager().getActivity("tab_tag_home").findViewById(R.id.linearMore).performClick();
		MoreAppActivity more = AppHost.next(MoreAppActivity.class);
		ListView list = more.findViewById(R.id.applist);
		// Waits for at least seven adapter entries, enough for every position the tests use.
		assertTrue(AppHost.idleUntil(5000, () -> list.getAdapter().getCount() >= 7));
		return more;
	}

	private static MoreAppData pick(MoreAppActivity more, int i) {
		return (MoreAppData) ((ListView) more.findViewById(R.id.applist)).getItemAtPosition(i + 1);
	}

	private static void tapButton(MoreAppActivity more, int i) {
		ListView list = more.findViewById(R.id.applist);
		((ListViewCache) row(list, i + 1).getTag()).getBtn().performClick();
	}

	private DownloadActivity tab() {
		main.findViewById(R.id.radio_button4).performClick();
		DownloadActivity d = (DownloadActivity) main.getLocalActivityManager().getActivity("tab_tag_download");
		// The tick lets the download tab refresh and lay out its rows before anything reads them.
		tick();
		return d;
	}

	/** As after a restart: the download model is loaded again from the database on its next use. */
	private static void forgetDownloads() throws Exception {
		Field f = BaseApplication.class.getDeclaredField("dmodel");
		f.setAccessible(true);
		f.set(BaseApplication.getInstance(), null);
	}

	private static AppDownloadListModel model() {
		return BaseApplication.getInstance().getDownload();
	}

	/** Taps the running row to pause, lets the held chunk go; returns the bytes on disk. */
	private static long pause(DownloadActivity d) throws Exception {
		tapRow(d, R.id.downloadinglist, 0);
		// The last held thread is the running one, because each resume adds a new thread at the
		// end.
		Thread t = SlowCard.held.get(SlowCard.held.size() - 1);
		SlowCard.gate.release();
		t.join(10000);
		tick();
		// The path is built the same way as savepath plus ".tmp".
		File tmp = new File(Environment.getExternalStorageDirectory(), "download/" + model().downloading.get(0).did + ".apk.tmp");
		return tmp.length();
	}

	private static void waitHeld() throws Exception {
		// A thread waiting on the gate means a download is parked at a storage check.
		assertTrue(AppHost.idleUntil(10000, () -> SlowCard.gate.hasQueuedThreads()));
	}

	private static void tapRow(DownloadActivity d, int listId, int pos) {
		ListView l = d.findViewById(listId);
		l.performItemClick(row(l, pos), pos, pos);
	}

	private static AppListViewCache cache(DownloadActivity d, int listId, int pos) {
		return (AppListViewCache) row((ListView) d.findViewById(listId), pos).getTag();
	}

	private static View row(ListView l, int pos) {
		tick();
		// getChildAt counts from the first visible row, so the position is shifted by it.
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	private static String text(DownloadActivity d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Idles the main looper a little over a second, so DownloadActivity's refresh runs and lists lay out. */
	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private static String toast(Runnable tap) throws Exception {
		// Comparing counts rather than text means a toast repeated with the same text still
		// counts.
		int n = ShadowToast.shownToastCount();
		tap.run();
		assertTrue(AppHost.idleUntil(10000, () -> ShadowToast.shownToastCount() > n));
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent started(Runnable tap) {
		while (shadowOf(AppHost.app()).getNextStartedActivity() != null) ;
		tap.run();
		return shadowOf(AppHost.app()).getNextStartedActivity();
	}

	private static byte[] stubApk(String pkg) throws Exception {
		// The path is relative to the working directory of the test run.
		return Files.readAllBytes(new File("stubs/data/files/" + pkg + ".apk").toPath());
	}

}
