package com.obtenia.appspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.obtenia.base.utils.Config;
import com.obtenia.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Plays the Android host and the device for the app under Robolectric: real TabActivity/TabHost
 * (so tabs host their activities), a mounted SD card with free space, the stand-in web service, and
 * it runs the services and screens the app asks the host to start.
 */
public class AppHost {
	@Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivity {}
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; }
	}

	private static StubServer stub;
	/** Class names of the services the app started, in order. */
	public static final java.util.List<String> services = new java.util.ArrayList<String>();

	public static StubServer stub() {
		try {
			if (stub == null) stub = StubServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return stub;
	}

	/** SD card mounted with 200 MB free, and the app pointed at the stand-in web service. */
	public static void prepareDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Config.http_header = stub().base();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from the manifest's launcher intent, plus extras, and runs what it starts. */
	public static AppspeedActivity launch(Intent extras) throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (extras != null) launch.putExtras(extras);
		services.clear();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		runServices();
		return (AppspeedActivity) c.get();
	}

	/** Selects a tab by its bottom button and returns the activity it hosts. */
	public static Activity tab(AppspeedActivity main, int button, String tag) {
		main.findViewById(button).performClick();
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** An installed app with a launcher activity, as the device's package manager holds it. */
	public static void install(String pkg, String label, int flags) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.flags = flags;
		pi.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, f);
	}

	/** Creates and starts every service the app asked for since the last call. */
	public static void runServices() throws Exception {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			services.add(i.getComponent().getClassName());
			Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
					.create().startCommand(0, 1);
		}
	}

	/** Opens the next activity the app started, as the host would. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent i = shadowOf(app()).getNextStartedActivity();
		while (i != null && !cls.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
			i = shadowOf(app()).getNextStartedActivity();
		}
		return i == null ? null : Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Runs what worker threads posted until no live thread has frames of every given class prefix, at most ms. */
	public static boolean threadsEnd(long ms, String... frames) throws Exception {
		boolean ended = idleUntil(ms, () -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(frames)
				.allMatch(f -> java.util.Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith(f)))));
		shadowOf(Looper.getMainLooper()).idle();
		return ended;
	}

	/** Runs what worker threads posted to the main thread, waiting up to ms for cond. */
	public static boolean idleUntil(long ms, java.util.concurrent.Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}
}
