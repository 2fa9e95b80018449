/*
 * Robolectric tests that drive the account screens end to end against a backend that Host starts
 * before each test and stops after it. Each test follows the app's own screen flow. A click starts
 * an activity, open takes the next started intent from the shadow application and builds that
 * activity, and pausing and later resuming the previous controller stands in for the back stack.
 * Requests finish on other threads, so the helpers poll: await sleeps and drains the main looper
 * until the progress dialog goes away, and open keeps running Host's services until an activity
 * start appears.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.Login;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Backend;

/** Registration, login and log-out through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Backend backend;
	/**
	 * This is the same application the built activities use, so shadowOf(app) sees every activity
	 * and service they start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before public void setUp() throws Exception {
		backend = Host.start();
	}

	@After public void tearDown() {
		Host.stop();
	}

	@Test
	public void newUserRegistersAndTheWizardShowsTheMapAddress() throws Exception {
		// With no account stored, the splash screen is what starts WelcomeActivity, and the open
		// call below checks that.
		Robolectric.buildActivity(SplashActivity.class).setup();
		ActivityController<?> welcome = open(WelcomeActivity.class);
		welcome.get().findViewById(R.id.btnRegister).performClick();
		// Welcome is paused here and resumed after registration, standing in for a return to it;
		// that return is when it must finish.
		welcome.pause();
		Activity register = open(RegisterActivity.class).get();
		type(register, R.id.inputUser, "Walker");
		type(register, R.id.inputPass, "secret1");
		type(register, R.id.inputEmail, "walker@mail.example");
		register.findViewById(R.id.btnRegister).performClick();
		// Registration runs in the background; await returns once the progress dialog has closed
		// or the screen finishes.
		await(register, RegisterActivity.mProgressDialog);
		assertTrue(register.isFinishing());
		// The account is looked up as walker, although Walker was typed.
		assertTrue(backend.hasAccount("walker"));

		welcome.resume();
		assertTrue(welcome.get().isFinishing());
		String text = Host.text(open(GetStartedActivity.class).get());
		assertTrue(text, text.contains("http://www.trackmap.example/walker/map/"));
		// The event arrives asynchronously, so the test polls for up to 100 × 50 ms = 5 s before
		// comparing the whole list, which must hold exactly this one event.
		for (int i = 0; i < 100 && !backend.events().contains("Walker: First Login"); i++) Thread.sleep(50);
		assertEquals("[Walker: First Login]", backend.events().toString());
	}

	@Test
	public void afterLogOutThePasswordLogsInThroughTheWizardToTheStatusScreen() throws Exception {
		signIn();
		app.startService(new Intent(app, GPSService.class)); // as the splash screen does
		// This lets Host run the service just started before the status screen is built.
		Host.runServices();
		ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class).setup();
		shadowOf(status.get()).clickMenuItem(R.id.menuitem_settings);
		status.pause();
		PreferenceActivity settings = (PreferenceActivity) open(com.aldevex.myworld.preferences.Preferences.class).get();
		ListView list = settings.getListView();
		// Preferences are matched by identity in the list adapter; an item click is what a tap on
		// the log out row does, and it opens the confirmation dialog used next.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == settings.findPreference("btnLogout")) list.performItemClick(null, i, i);
		}
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(settings.isFinishing());
		// The empty default makes a missing key and an emptied value compare the same.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("user", ""));

		// After the status screen resumes, the next started activity must be the welcome screen.
		status.resume();
		ActivityController<?> welcome = open(WelcomeActivity.class);
		welcome.get().findViewById(R.id.btnLogin).performClick();
		welcome.pause();
		Activity login = open(LoginActivity.class).get();
		type(login, R.id.inputUser, "walker");
		type(login, R.id.inputPass, "secret1");
		login.findViewById(R.id.btnLogin).performClick();
		await(login, LoginActivity.mProgressDialog);
		assertTrue(login.isFinishing());

		welcome.resume();
		ActivityController<?> wizard = open(GetStartedActivity.class);
		((ViewPager) wizard.get().findViewById(R.id.pager)).setCurrentItem(2);
		// Drains the main looper so the switch to page 2 is handled before Done is clicked.
		ShadowLooper.idleMainLooper();
		wizard.get().findViewById(R.id.btnDone).performClick();
		wizard.pause();
		Activity shown = open(StatusActivity.class).get();
		assertFalse(shown.isFinishing());
		assertTrue(Host.text(shown).contains("walker / free"));
	}

	@Test
	public void loginChecksLengthsAndAWrongPasswordDropsTheStoredAccount() throws Exception {
		signIn();
		assertTrue(Login.check(app)); // the stored auth key logs in again
		// Clearing the session key makes the next login a fresh one, while the stored auth key is
		// still in place for the wrong password to remove.
		Login.idkey = "";
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both values are refused by the length checks, as the error texts below show.
		type(login, R.id.inputUser, "wal");
		type(login, R.id.inputPass, "12345");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Username too short", text(login, R.id.errorUser));
		assertEquals("Password too short", text(login, R.id.errorPass));
		// Having no dialog at all proves the checks stopped the request before any progress dialog
		// appeared.
		assertNull(ShadowDialog.getLatestDialog());

		type(login, R.id.inputUser, "walker");
		type(login, R.id.inputPass, "secret2");
		login.findViewById(R.id.btnLogin).performClick();
		MaterialDialog dialog = await(login, LoginActivity.mProgressDialog);
		assertEquals("Incorrect Username / Password", dialog.getTitleView().getText().toString());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// The user name is kept for another try, while the password field is emptied.
		assertEquals("walker", text(login, R.id.inputUser));
		assertEquals("", text(login, R.id.inputPass));
		assertFalse(login.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Joining both values checks in one assertion that the stored user and the auth key were
		// both removed.
		assertEquals("", prefs.getString("user", "") + prefs.getString("auth", ""));
		assertFalse(Login.check(app));
	}

	@Test
	public void aLoginReplyAfterARotationReachesTheNewScreen() throws Exception {
		signIn();
		final List<Runnable> requests = new ArrayList<>();
		// AsyncTask work is collected in requests instead of run, so each request can be started
		// by hand after the rotation.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// The wrong password goes first: its error dialog must reach the recreated screen and
		// leave it open.
		MaterialDialog dialog = rotatedLogin(login, requests, "secret2");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals("", text(login.get(), R.id.inputPass));
		assertFalse(login.get().isFinishing());

		// The same controller is used again, and with the right password the recreated screen must
		// finish.
		rotatedLogin(login, requests, "secret1");
		assertTrue(login.get().isFinishing());
	}

	/** Logs in as walker, turns the screen while the request waits, then lets it run. */
	private static MaterialDialog rotatedLogin(ActivityController<LoginActivity> login, List<Runnable> requests, String password) throws Exception {
		type(login.get(), R.id.inputUser, "walker");
		type(login.get(), R.id.inputPass, password);
		login.get().findViewById(R.id.btnLogin).performClick();
		// The activity is recreated while the login request still waits in the list, as a rotation
		// would do.
		login.recreate();
		// Running the oldest queued request only now makes its reply arrive after the rotation.
		requests.remove(0).run();
		// The static progress dialog field is read after recreation, so await watches whichever
		// dialog it holds at that point.
		return await(login.get(), LoginActivity.mProgressDialog);
	}

	@Test
	public void registrationChecksFieldsAndRefusesATakenName() throws Exception {
		signIn();
		// The username extra fills the user field in advance, as the first assertion checks.
		Activity register = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class).putExtra("username", "wal")).setup().get();
		assertEquals("wal", text(register, R.id.inputUser));
		type(register, R.id.inputPass, "12345");
		// walker@mail is refused by the e-mail check, as the third error text shows.
		type(register, R.id.inputEmail, "walker@mail");
		register.findViewById(R.id.btnRegister).performClick();
		assertEquals("Username too short", text(register, R.id.errorUser));
		assertEquals("Password too short", text(register, R.id.errorPass));
		assertEquals("Invalid e-mail address", text(register, R.id.errorEmail));
		assertNull(ShadowDialog.getLatestDialog());

		// Walker is refused as taken because signIn already created walker.
		type(register, R.id.inputUser, "Walker");
		type(register, R.id.inputPass, "secret2");
		type(register, R.id.inputEmail, "other@mail.example");
		register.findViewById(R.id.btnRegister).performClick();
		MaterialDialog dialog = await(register, RegisterActivity.mProgressDialog);
		assertEquals("Username Taken", dialog.getTitleView().getText().toString());
		assertFalse(register.isFinishing());
		// A refused registration leaves the session key empty.
		assertEquals("", Login.idkey);
	}

	/** An account "walker" (password "secret1") whose first-login call home is done; no session is held. */
	private void signIn() throws Exception {
		Host.signIn("walker");
		// Waits up to 5 s for the first backend event, so the first login's call home has ended
		// before the key is cleared and cannot set it again behind the test.
		for (int i = 0; i < 100 && backend.events().isEmpty(); i++) Thread.sleep(50);
		Login.idkey = "";
	}

	/** Builds the next activity the app started, which must be of the given class. */
	private ActivityController<? extends Activity> open(Class<? extends Activity> cls) throws Exception {
		Intent intent = null;
		// Runs up to 100 rounds of 50 ms, and each round also runs Host's services in case the
		// start depends on them.
		for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
			Host.runServices();
			Thread.sleep(50);
		}
		// This fails on a class mismatch, or with a NullPointerException when no activity was
		// started within 5 s.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// Runs any services the new activity started during its setup.
		Host.runServices();
		return controller;
	}

	/** Waits for the request behind the progress dialog; gives the dialog that followed it, if any. */
	private static MaterialDialog await(Activity activity, MaterialDialog progress) throws Exception {
		// Stops when the screen finishes, when another dialog becomes the latest one, or after 5
		// s.
		for (int i = 0; i < 100 && !activity.isFinishing() && ShadowDialog.getLatestDialog() == progress; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(progress.isShowing());
		// A null result means the request ended without a new dialog, as when a successful login
		// finishes the screen.
		return ShadowDialog.getLatestDialog() == progress ? null : (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
