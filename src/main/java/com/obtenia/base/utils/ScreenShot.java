package com.obtenia.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Root screenshot: one RGBA_8888 frame of the default display read from the framebuffer.
 */
public class ScreenShot {

	public static String framebuffer = "/dev/graphics/fb0";

	public static boolean acquireScreenshot(Context context, String path) {
		DataInputStream in = null;
		try {
			Process su = Runtime.getRuntime().exec(new String[] { "su", "-c", "chmod 666 " + framebuffer });
			su.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			int w = dm.widthPixels, h = dm.heightPixels;
			byte[] frame = new byte[w * h * 4];
			in = new DataInputStream(new FileInputStream(framebuffer));
			in.readFully(frame);
			int[] colors = new int[w * h];
			for (int i = 0; i < colors.length; i++) {
				int r = frame[i * 4] & 0xff, g = frame[i * 4 + 1] & 0xff, b = frame[i * 4 + 2] & 0xff, a = frame[i * 4 + 3] & 0xff;
				colors[i] = (a << 24) | (r << 16) | (g << 8) | b;
			}
			Bitmap bmp = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
			BmpUtils.saveMyBitmap(path, bmp, 1, 100);
			return FileUtils.fileIsExists(path);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
