/*
 * Runs the app's launcher activity under Robolectric with native graphics, prints the visible
 * texts of its window and saves a PNG of that window. StandIns and TwitterServer are started
 * first. The launcher class is then found from the package manager's launch intent and built
 * through its lifecycle. The main looper is idled, and the decor view tree is walked for printing
 * before it is drawn into a bitmap.
 */
package com.torvario.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's launcher activity under Robolectric, prints the texts on its screen
 * and writes a picture of the window to target/start.png.
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns.start();
		com.twitterstandin.TwitterServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Class.forName loads the launcher class named in the intent, and asSubclass throws
		// ClassCastException if it is not an Activity; setup takes it through create, start,
		// resume and visible.
		Activity act = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Runs messages posted during setup, so the views are laid out and filled before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = act.getWindow().getDecorView();
		System.out.println("== " + act.getClass().getSimpleName());
		print(root);
		// The bitmap is sized to the decor view's laid-out size; a zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		// The quality argument has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks depth-first in child order and skips any view that is not VISIBLE, together with its
	 * whole subtree. An EditText whose text is empty prints its hint, so an empty field hinted
	 * "Email" prints "[field] Email", while a plain TextView with no text prints nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText().length() > 0 || !(tv instanceof EditText) ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0)
				System.out.println((tv instanceof EditText ? "[field] " : "") + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
