/*
 * Walks the app from SplashActivity through every screen Host.next() yields, until it returns
 * null. Each screen is numbered in order, screenshotted and has its visible text printed;
 * Host.stop runs even when a step throws.
 */
package com.aldevex.myworld;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): runs the app in its host from the launcher, SplashActivity, with the
 * backend stand-in, and for each screen it reaches prints the visible text and writes
 * target/screens/N-Name.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		try {
			Activity splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup().get();
			show(1, splash);
			Activity activity;
			// Numbering starts at 2 because the splash screen is 1.
			for (int n = 2; (activity = Host.next()) != null; n++) {
				show(n, activity);
			}
		} finally {
			Host.stop();
		}
	}

	private static void show(int n, Activity activity) throws Exception {
		File png = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
		Host.screenshot(activity, png);
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")\n" + Host.text(activity));
	}
}
