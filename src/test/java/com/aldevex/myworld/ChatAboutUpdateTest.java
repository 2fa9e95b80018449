/*
 * Robolectric tests for chat, the About screen and the update download, run against the Host
 * backend. setUp signs in bobby first and keeps his session key, then signs in alice, who stays
 * the current user. Relations are made by posting straight to the relations address, and a later
 * direct login as bobby switches the same app to the other side of the chat. waitFor drains the
 * main looper and polls a condition for up to 5 s, because replies arrive from other threads.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.network.UpdateService;
import com.aldevex.myworld.service.GPSService;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Chat between two related accounts, the About screen, and the update the stand-in announces at login. */
@RunWith(RobolectricTestRunner.class)
public class ChatAboutUpdateTest {
	private Backend backend;
	private Application app;
	/**
	 * Kept because signing in alice replaces Login.idkey.
	 */
	private String bobbySession;

	@Before public void setUp() throws Exception {
		backend = Host.start();
		app = RuntimeEnvironment.getApplication();
		Host.signIn("bobby");
		bobbySession = Login.idkey;
		// The first login's call-home logs in again if it finds no session: let it end before switching accounts.
		for (int i = 0; i < 100 && backend.events().isEmpty(); i++) Thread.sleep(50);
		Host.signIn("alice");
	}

	@After public void tearDown() { Host.stop(); }

	@Test
	public void helloSentByAliceAppearsInBobbysChat() throws Exception {
		// Both directions are added, each account relating itself to the other with its own
		// session key.
		relate("alice", Login.idkey, "bobby");
		relate("bobby", bobbySession, "alice");
		final Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		send(chat, "bobby", "hello");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ((ListView) chat.findViewById(R.id.chatList)).getCount() == 1; }
		});
		// After a send, the message input must be empty.
		assertEquals("", ((EditText) chat.findViewById(R.id.inputMessage)).getText().toString());

		// Switches the app to bobby by posting the login form directly and passing the reply to
		// Login.handleLoginResponse.
		Login.idkey = "";
		Login.handleLoginResponse(app, PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOG_URL)
				.post(Login.getBasicPostData(app).add("u", "bobby").add("p", "secret1").build()).build()));
		final Activity other = Robolectric.buildActivity(ChatActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ((ListView) other.findViewById(R.id.chatList)).getCount() == 1; }
		});
		String text = Host.text(other);
		assertTrue(text, text.contains("alice \u2192 bobby") && text.contains("\nhello\n"));
		// The sender of the latest message is offered as the recipient of the answer.
		assertEquals("alice", ((EditText) other.findViewById(R.id.inputTo)).getText().toString());
	}

	@Test
	public void emptyMessageIsNotSentAndUnrelatedRecipientIsRefused() throws Exception {
		final Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The message is whitespace only. The ten idle rounds give a refused send time to show its
		// error, and none may appear.
		send(chat, "bobby", "   ");
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertFalse(Host.text(chat).contains("Message not sent"));

		// alice is not related to bobby in this test, so the send is refused and the text stays in
		// the input.
		send(chat, "bobby", "hello");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return Host.text(chat).contains("Message not sent\nYou are not related to bobby."); }
		});
		assertEquals("hello", ((EditText) chat.findViewById(R.id.inputMessage)).getText().toString());
		// Nothing reached the backend's message store.
		assertTrue(backend.messages().isEmpty());
	}

	@Test
	public void aboutFromStatusMenuShowsVersionAndAccount() throws Exception {
		app.startService(new Intent(app, GPSService.class)); // as the splash screen does; the status screen needs it
		Host.runServices();
		Activity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		// clickMenuItem returns whether the screen handled the item.
		assertTrue(shadowOf(status).clickMenuItem(R.id.menuitem_about));
		Activity about = Host.next();
		String text = Host.text(about);
		// The text shows alice because setUp signed her in last.
		assertTrue(text, about instanceof AboutActivity && text.contains("Version #87") && text.contains("Signed in as alice"));
	}

	@Test
	public void loginWithUpdateAtStandInNotifiesAndInstallStartsInstaller() throws Exception {
		// The apk is just these bytes, and the saved file is compared with them byte for byte.
		byte[] apk = "version 88".getBytes(StandardCharsets.UTF_8);
		backend.setUpdate(apk, 88);
		logInAndRunUpdate();
		// The update notification is looked up by id 1.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("An update is ready to be installed", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Building the update screen from the notification's saved intent stands in for a tap on
		// it.
		Activity update = Robolectric.buildActivity(UpdateActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		assertTrue(Host.text(update).contains("is ready to be installed"));

		update.findViewById(R.id.btnUpdate).performClick();
		Intent install = shadowOf(update).getNextStartedActivity();
		// The installer must be pointed at LocOf.apk in the app's private files folder.
		File file = new File(app.getFilesDir(), "LocOf.apk");
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void md5MismatchRemovesTheFileAndShowsNothing() throws Exception {
		backend.setUpdate("version 88".getBytes(StandardCharsets.UTF_8), 88);
		Login.idkey = "";
		// This fresh login is what announces the update and starts UpdateService.
		assertTrue(Login.check(app));
		// The file at the server changes after the login announced its md5.
		backend.setUpdate("version 88, damaged".getBytes(StandardCharsets.UTF_8), 88);
		// The service now downloads the changed bytes, whose md5 differs from the one the login
		// announced.
		runUpdate();
		assertFalse(new File(app.getFilesDir(), "LocOf.apk").exists());
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	private void logInAndRunUpdate() throws Exception {
		Login.idkey = "";
		assertTrue(Login.check(app));
		runUpdate();
	}

	/** Creates the UpdateService the login started and waits until its worker thread has handled the intent. */
	private void runUpdate() throws Exception {
		// Takes the service the login started from the shadow application; it must be
		// UpdateService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		// Delivers the intent with flags 0 and start id 1; the work then goes on in the service's
		// worker thread.
		final UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		waitFor(new Callable<Boolean>() {
			// The service stopping itself marks the intent as handled.
			public Boolean call() { return shadowOf(service).isStoppedBySelf(); }
		});
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Relates user to other as relations/Manager's add request does. */
	private static void relate(String user, String session, String other) {
		// The reply is ignored; the relation shows only through the later chat behaviour.
		PostRequest.post(new Request.Builder().url(Constants.LOCOF_MRL_URL)
				.post(new FormEncodingBuilder().add("u", user).add("k", session).add("n", other).add("add", "1").build()).build());
	}

	private static void send(Activity chat, String to, String text) {
		((EditText) chat.findViewById(R.id.inputTo)).setText(to);
		((EditText) chat.findViewById(R.id.inputMessage)).setText(text);
		chat.findViewById(R.id.btnSend).performClick();
	}

	private static void waitFor(Callable<Boolean> check) throws Exception {
		// Idles the main looper before each check so that posted replies are handled, and gives up
		// with an AssertionError after 100 × 50 ms.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			if (check.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
