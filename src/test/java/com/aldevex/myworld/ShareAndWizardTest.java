/*
 * Tests the share screen and the get-started wizard for the signed-in account alice, against a
 * Backend started per test. open() builds ShareMapActivity and waits, idling the looper, until the
 * share button is enabled or the screen closes. Share tests fake installed send apps through the
 * package manager shadow and check the address text, the rotating app icons and the chooser
 * intent. Wizard tests flip to the settings page with settingsPage() and check the stored network
 * choices. They also check whether finishing the wizard starts the status screen, which depends on
 * whether it was opened from the status menu.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.Login;

import java.util.concurrent.TimeUnit;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import backend.Backend;

/** The share screen and the get-started wizard of a newly registered account. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndWizardTest {
	private Backend backend;

	@Before public void setUp() throws Exception {
		backend = Host.start();
		// Set before each test so the screens fetch online; one test switches it off to detect a
		// repeated fetch.
		GPSService.MAY_CONNECT = true;
		Host.signIn("alice");
	}

	@After public void tearDown() { Host.stop(); }

	@Test
	public void shareScreenShowsAddressAndSharesWithRotatingIcons() throws Exception {
		// Each fake app gets its own icon, so the share screen has different icons to rotate
		// through.
		for (String app : new String[]{"org.mail.example", "org.chat.example"}) installSendApp(app);
		Activity share = open();
		String text = "To see where I am, go to http://mapshare.example/alice/map/ on your computer.";
		assertTrue(Host.text(share).contains("http://mapshare.example/alice/map/"));
		assertEquals(text, ((TextView) share.findViewById(R.id.shareText)).getText().toString());
		assertTrue(share.findViewById(R.id.btnShare).isEnabled());
		assertEquals(View.VISIBLE, share.findViewById(R.id.fillMethod).getVisibility());

		ImageView icon = (ImageView) share.findViewById(R.id.shareImageView);
		Drawable first = icon.getDrawable();
		assertNotNull(first);
		// Three seconds of main-looper time must switch the icon to another drawable.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNotSame(first, icon.getDrawable());

		share.findViewById(R.id.btnShare).performClick();
		// Share opens a chooser wrapping a send intent whose text is exactly the shown share text.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void privateMapIsSharedByExpiringKeyAndStaleSessionCloses() throws Exception {
		// A private map is shared by a key link of 12 hex digits, followed by the time the link
		// expires.
		backend.setMapPrivate("alice", true);
		Activity share = open();
		String shown = ((TextView) share.findViewById(R.id.explainText)).getText().toString();
		assertTrue(shown, shown.matches("(?s).*http://mapshare\\.example/xs/[0-9a-f]{12}/\n\nThis link is valid until .+"));

		// An idkey that no sign-in produced makes the screen close itself and clears Login.idkey.
		Login.idkey = "stale";
		share = open();
		assertTrue(share.isFinishing());
		assertEquals("", Login.idkey);
	}

	@Test
	public void aFailedLoginCheckClosesTheShareScreenWithoutFetchingAgain() throws Exception {
		// With no key and no stored preferences, the login check fails before any map fetch.
		Login.idkey = "";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		Activity share = open();
		assertTrue(share.isFinishing());
		GPSService.MAY_CONNECT = false; // a fetch that ran again would now show the offline notice
		// Time for any second fetch to finish and post its result before the offline notice is
		// read.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, share.findViewById(R.id.textOffline).getVisibility());
	}

	@Test
	public void wizardKeepsWiFiOnlyAndClosesOnlyWhenOpenedFromStatusMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, GPSService.class)); // as the splash screen does
		Host.runServices();
		ActivityController<GetStartedActivity> wizard = Robolectric.buildActivity(GetStartedActivity.class).setup();
		String text = Host.text(wizard.get());
		// The three page titles and the account's map address must be on the wizard's first
		// screen.
		assertTrue(text, text.contains("WELCOME\nRELATIONS\nSETTINGS WIZARD\n") && text.contains("http://www.trackmap.example/alice/map/"));
		wizard.get().onBackPressed();
		// Opened on its own, the wizard ignores Back.
		assertFalse(wizard.get().isFinishing());
		settingsPage(wizard);
		// Clears earlier broadcasts, so index 0 below is the one sent by the radio click.
		shadowOf(app).clearBroadcastIntents();
		wizard.get().findViewById(R.id.radioWiFi).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The defaults passed are the opposite of the expected values, so the assertions only pass
		// when WiFi Only has stored them.
		assertFalse(prefs.getBoolean("nm", true) || prefs.getBoolean("nr", true));
		assertTrue(prefs.getBoolean("nw", false));
		assertEquals("com.aldevex.myworld.GPSService.action.GET_NET_STATUS", shadowOf(app).getBroadcastIntents().get(0).getAction());

		wizard.get().findViewById(R.id.btnDone).performClick();
		wizard.pause().stop().destroy();
		// Done on a wizard not opened from the status menu goes on to the status screen.
		Activity status = Host.next();
		assertTrue(status instanceof StatusActivity && !status.isFinishing());

		shadowOf(status).clickMenuItem(R.id.menuitem_getstarted);
		// The wizard is rebuilt from the intent the menu item started, which is how it knows it
		// came from the status screen.
		wizard = Robolectric.buildActivity(GetStartedActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		settingsPage(wizard);
		assertTrue(((RadioButton) wizard.get().findViewById(R.id.radioWiFi)).isChecked());
		assertTrue(shadowOf(wizard.get()).clickMenuItem(R.id.menuitem_done));
		assertTrue(wizard.get().isFinishing());
		wizard.pause().stop().destroy();
		// Opened from the status menu, the wizard just closes and starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void settingsPage(ActivityController<GetStartedActivity> wizard) {
		((ViewPager) wizard.get().findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
	}

	private static Activity open() throws Exception {
		Activity share = Robolectric.buildActivity(ShareMapActivity.class).setup().get();
		// Polls up to 100 times at 50 ms until the share button is enabled or the screen is
		// finishing, whichever comes first.
		for (int i = 0; i < 100 && !share.isFinishing() && !share.findViewById(R.id.btnShare).isEnabled(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return share;
	}

	private static void installSendApp(String name) {
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = name;
		resolve.activityInfo.applicationInfo = new ApplicationInfo();
		resolve.activityInfo.applicationInfo.packageName = name;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The icon colour comes from the package name's hash, so the two apps' icons differ.
		pm.setApplicationIcon(name, new ColorDrawable(name.hashCode()));
		// Both fake apps resolve the plain-text send intent, so the share screen finds them.
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolve);
	}
}
