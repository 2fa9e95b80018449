/*
 * Exercises relation requests between two accounts through the get-started wizard, the map screen
 * and the request prompt, checking each screen's answer dialog and the Backend's stored requests
 * and relations. Each test signs in bobby and then alice, so alice is the current account until
 * logIn switches it. Answers arrive asynchronously. The helpers add, press and relationList
 * therefore act first and then wait on Host.waitFor, whose callables return null until the awaited
 * dialog or list row is there. Several tests read ShadowDialog's latest or shown dialogs, so the
 * order in which dialogs open decides which one a helper picks up.
 */
package com.aldevex.myworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.map.MapActivity;
import com.aldevex.myworld.map.RelationRequest;
import com.aldevex.myworld.relations.RelationRequestPrompt;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.squareup.okhttp.Request;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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

import backend.Backend;

/** Relations between two accounts through the wizard's and the map's relation dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RelationsTest {
	/**
	 * Handle returned by Host.start, used to read requests and relations as the server holds them,
	 * independent of what the screens show.
	 */
	private Backend backend;

	/**
	 * Both accounts must exist before any request is sent; alice is signed in last, so she is the
	 * one who sends from the wizard.
	 */
	@Before public void setUp() throws Exception {
		backend = Host.start();
		Host.signIn("bobby");
		Host.signIn("alice");
	}

	@After public void tearDown() { Host.stop(); }

	@Test
	public void addFromWizardAcceptOnMapThenRemove() throws Exception {
		// Alice adds bobby from the wizard's relations page; the dialog returned is the answer to
		// the request, not the name input.
		MaterialDialog result = add(Robolectric.buildActivity(GetStartedActivity.class).setup().get(), "bobby");
		assertEquals("A relation request has been sent to bobby.", content(result));
		assertEquals(Arrays.asList("alice"), backend.requests("bobby"));

		// Bobby's map must load his pending request, so the session is switched with a real login
		// response before the map is built.
		logIn("bobby");
		final AppCompatActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// The map shows the incoming request in a fragment tagged relationdialog; until that
		// fragment is added, the callable returns null and waiting continues.
		MaterialDialog prompt = Host.waitFor(new Callable<MaterialDialog>() {
			public MaterialDialog call() {
				DialogFragment f = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("relationdialog");
				return f == null ? null : (MaterialDialog) f.getDialog();
			}
		});
		assertEquals("alice wants to become related.", prompt.getTitleView().getText().toString());
		result = press(prompt, DialogAction.POSITIVE);
		assertEquals("You are now related to alice.", content(result));
		// Accepting must put exactly one row, alice, into bobby's relation list.
		relationList(map, "alice");

		logIn("alice");
		// Long-pressing row 0 of alice's list opens a removal confirmation, which is then the
		// latest dialog.
		ListView list = relationList(Robolectric.buildActivity(MapActivity.class).setup().get(), "bobby");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		result = press((MaterialDialog) ShadowDialog.getLatestDialog(), DialogAction.POSITIVE);
		assertEquals("You are no longer related to bobby.", content(result));
		// Both accounts must lose the relation, not just the one who removed it.
		assertTrue(backend.relations("alice").isEmpty());
		assertTrue(backend.relations("bobby").isEmpty());
	}

	@Test
	public void unknownNameOffersInviteButOwnNameAndStaleSessionDoNot() throws Exception {
		// One wizard is reused for three cases: an unknown name, the user's own name and a session
		// the backend no longer accepts.
		Activity wizard = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		MaterialDialog result = add(wizard, "nobody");
		assertEquals("nobody", result.getTitleView().getText().toString());
		assertEquals("There is no user named nobody.", content(result));
		assertEquals("Invite nobody", result.getActionButton(DialogAction.NEGATIVE).getText().toString());
		// For an unknown name the negative button becomes an invite, and it starts a chooser
		// intent from the wizard.
		result.getActionButton(DialogAction.NEGATIVE).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(wizard).getNextStartedActivity().getAction());

		result = add(wizard, "alice");
		assertEquals("You cannot add yourself as a relation.", content(result));
		// Adding yourself gets an answer without the invite button.
		assertFalse(result.getActionButton(DialogAction.NEGATIVE).isShown());

		// With an idkey that no sign-in produced, the request is rejected: Login.idkey is cleared
		// and no request reaches bobby.
		Login.idkey = "stale";
		add(wizard, "bobby");
		assertEquals("", Login.idkey);
		assertTrue(backend.requests("bobby").isEmpty());
	}

	@Test
	public void twoOpenRequestPromptsEachAnswerTheirOwnUser() throws Exception {
		AppCompatActivity wizard = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
		prompt(wizard, "bobby");
		prompt(wizard, "carol");
		// Idling lets both prompt fragments show, so the last two shown dialogs are bobby's prompt
		// and then carol's.
		ShadowLooper.idleMainLooper();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		MaterialDialog first = (MaterialDialog) shown.get(shown.size() - 2);
		// Declining carol's prompt, which is the newer one, gives an answer titled carol; it is
		// dismissed before the older prompt is pressed, so press does not return it.
		MaterialDialog result = press((MaterialDialog) shown.get(shown.size() - 1), DialogAction.NEGATIVE);
		assertEquals("carol", result.getTitleView().getText().toString());
		result.getActionButton(DialogAction.POSITIVE).performClick();
		// The older prompt still answers for bobby, after carol's prompt has been answered and its
		// answer dismissed.
		assertEquals("bobby", press(first, DialogAction.POSITIVE).getTitleView().getText().toString());
		assertEquals(Arrays.asList("alice"), backend.requests("bobby"));
	}

	@Test
	public void requestPromptRecreatedWithItsScreenStillAnswers() throws Exception {
		ActivityController<GetStartedActivity> wizard = Robolectric.buildActivity(GetStartedActivity.class).setup();
		prompt(wizard.get(), "bobby");
		ShadowLooper.idleMainLooper();
		// Recreating the wizard rebuilds its dialogs, so the latest dialog is the restored prompt
		// and must still carry bobby's name.
		wizard.recreate();
		MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("bobby wants to become related.", prompt.getTitleView().getText().toString());
		assertEquals("bobby", press(prompt, DialogAction.POSITIVE).getTitleView().getText().toString());
	}

	/**
	 * Only username is set on the request; that is enough for the prompt's title and for its
	 * answer.
	 */
	private static void prompt(AppCompatActivity activity, String user) {
		RelationRequest request = new RelationRequest();
		request.username = user;
		RelationRequestPrompt.show(activity, request);
	}

	private static String content(MaterialDialog dialog) {
		return dialog.getContentView().getText().toString();
	}

	private static ListView relationList(Activity map, final String name) throws Exception {
		final ListView list = (ListView) map.findViewById(R.id.relationList);
		return Host.waitFor(new Callable<ListView>() {
			// Matches only when the list has exactly one row equal to name, so a stale or doubled
			// list keeps the wait going.
			public ListView call() { return list.getCount() == 1 && name.equals(list.getItemAtPosition(0)) ? list : null; }
		});
	}

	/** Taps Add Relation on the wizard's relations page, types the name, and waits for the answer dialog. */
	private MaterialDialog add(Activity wizard, String name) throws Exception {
		// Pending main-looper work runs first so the relations page and any earlier dialog have
		// settled before the click.
		ShadowLooper.idleMainLooper();
		wizard.findViewById(R.id.btnAddRelation).performClick();
		MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
		prompt.getInputEditText().setText(name);
		return press(prompt, DialogAction.POSITIVE);
	}

	/** Presses a dialog button and waits for the dialog the request's answer shows. */
	private MaterialDialog press(final MaterialDialog dialog, DialogAction action) throws Exception {
		dialog.getActionButton(action).performClick();
		return Host.waitFor(new Callable<MaterialDialog>() {
			public MaterialDialog call() {
				MaterialDialog latest = (MaterialDialog) ShadowDialog.getLatestDialog();
				// Compares by reference, so the pressed dialog never counts as the answer even
				// while it is still showing.
				return latest != dialog && latest.isShowing() ? latest : null;
			}
		});
	}

	/** Logs in as another account with the app's login request, as LoginActivity does. */
	private static void logIn(String user) {
		// The previous account's key is dropped before the login response is handled for the new
		// user.
		Login.idkey = "";
		Context c = RuntimeEnvironment.getApplication();
		// The login form is posted to the login URL through PostRequest.post, and the response is
		// handed to the same handler the login screen uses.
		Login.handleLoginResponse(c, PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOG_URL)
				.post(Login.getBasicPostData(c).add("u", user).add("p", "secret1").build()).build()));
	}
}
