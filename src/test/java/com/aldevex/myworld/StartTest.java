/*
 * Checks the launch path: SplashActivity starts GPSService and then, with no account, opens
 * WelcomeActivity, and a splash closed early still opens that screen only once. Host.start and
 * Host.stop wrap each test.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.aldevex.myworld.service.GPSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before public void setUp() throws Exception { Host.start(); }
	@After public void tearDown() { Host.stop(); }

	@Test
	public void splashStartsServiceThenWelcomeWithoutAccount() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The service intent is only peeked, so it stays queued for Host.next to run.
		Intent service = shadowOf(splash.getApplication()).peekNextStartedService();
		assertEquals(GPSService.class.getName(), service.getComponent().getClassName());

		// Host.next brings up the service and the next screen; after that the service's
		// LocationManager is set.
		Activity next = Host.next();
		assertNotNull(GPSService.lm);
		assertTrue(splash.isFinishing());
		assertTrue(next instanceof WelcomeActivity);
		assertEquals(View.VISIBLE, next.findViewById(R.id.btnRegister).getVisibility());
		assertEquals(View.VISIBLE, next.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void backOnTheSplashOpensTheNextScreenOnce() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.finish(); // as Back does
		assertTrue(Host.next() instanceof WelcomeActivity);
		splash.onUserInteraction(); // the waiting thread sees the service up at once
		Thread.sleep(500);
		// No second screen may have been started after the wait.
		assertNull(shadowOf(splash.getApplication()).getNextStartedActivity());
	}
}
