/*
 * Launches the app once on a 360x640 dp mdpi screen with native graphics and idles three seconds.
 * It then prints the tab count, the current tab and an indented tree of visible views, and writes
 * the decor view as a PNG.
 */
package com.obtenia.appspeed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the Android way, with Robolectric as host (see README): prints what the main
 * screen shows and draws it to target/main-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {AppHost.RealTabActivity.class, AppHost.RealTabHost.class,
		AppHost.RealTabSpec.class, AppHost.NoSdkSandbox.class})
public class LaunchApp {

	@Test
	public void start() throws Exception {
		AppHost.prepareDevice();
		AppspeedActivity main = AppHost.launch(null);
		// The condition is never true, so this just idles the full three seconds and lets
		// background loading settle.
		AppHost.idleUntil(3000, () -> false);
		TabHost tabs = main.getTabHost();
		System.out.println("appspeed started; web service " + com.obtenia.base.utils.Config.http_header);
		System.out.println("tabs: " + tabs.getTabWidget().getTabCount() + ", shown: " + tabs.getCurrentTabTag());
		print(main.getWindow().getDecorView(), "");
		View root = main.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/main-screen.png");
	}

	private static void print(View v, String indent) {
		// Hidden views and everything beneath them are skipped.
		if (v.getVisibility() != View.VISIBLE) return;
		String line = indent + v.getClass().getSimpleName();
		// Views with no positive id print without a resource name.
		if (v.getId() > 0) line += " #" + v.getResources().getResourceEntryName(v.getId());
		if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
		if (v instanceof AbsListView) line += " items=" + ((AbsListView) v).getCount();
		System.out.println(line);
		// List views print their item count instead of their children, which are only the visible
		// rows.
		if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
