/*
 * Test that boots the tab screen under Robolectric with native graphics and prints its visible
 * texts. It then builds the activity for the current tab from that tab's stored Intent, prints its
 * texts too and saves its drawn view as a PNG.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's launcher screen under Robolectric, prints the texts it shows and saves a
 * screenshot as target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		SyncJobsTest.wifi("127.0.0.1");
		ActivityTabs tabs = Robolectric.buildActivity(ActivityTabs.class).setup().get();
		printTexts(tabs.getWindow().getDecorView());
		// Robolectric's TabHost keeps the tab's Intent: start its screen as the TabHost would.
		Intent tab = Shadows.shadowOf(tabs.getTabHost()).getCurrentTabSpec() == null ? null
				: Shadows.shadowOf(Shadows.shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// The Intent is null when no tab spec is current.
		Activity shown = Robolectric.buildActivity(ActivityMatch.class, tab).setup().get();
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// The size comes from the decor view's layout after setup, and createBitmap throws if
		// either side is zero.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	/**
	 * Walks the view tree depth first, and a view that is not VISIBLE is skipped together with all
	 * of its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
