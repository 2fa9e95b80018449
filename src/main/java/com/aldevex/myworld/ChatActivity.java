/*
 * Shows the signed-in user's messages and sends new ones through the chat endpoint. onResume
 * starts a FetchTask, which posts the session key, refills the shared messages list behind the
 * SimpleAdapter, and offers the other parties of those messages as recipient suggestions.
 * sendClicked checks both inputs and starts a SendTask; an "ok" reply clears the text and starts
 * another fetch. Both tasks log in again through Login.check when Login.idkey is empty, and both
 * clear the key when the backend reports "icr".
 */
package com.aldevex.myworld;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.service.Helpers;
import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.Typefaces;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's conversation with their relations. The messages are fetched from the backend on every
 * resume and after each sent message; the relations offered as recipients are the other parties of
 * those messages, and any relation's username may be typed.
 */
public class ChatActivity extends AppCompatActivity {
	
	AutoCompleteTextView inputTo;
	EditText inputMessage;
	SimpleAdapter adapter;
	/**
	 * Backs the adapter for the whole life of the activity. It is cleared and refilled in place,
	 * so notifyDataSetChanged is enough to redraw the list.
	 */
	final ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatactivity);
		
		// Each row shows "sender → recipient  time" above the text
		adapter = new SimpleAdapter(this, messages, android.R.layout.simple_list_item_2,
				new String[] { "head", "x" }, new int[] { android.R.id.text1, android.R.id.text2 });
		ListView chatList = (ListView) findViewById(R.id.chatList);
		chatList.setAdapter(adapter);
		chatList.setEmptyView(findViewById(R.id.chatEmpty));
		
		inputTo = (AutoCompleteTextView) findViewById(R.id.inputTo);
		inputMessage = (EditText) findViewById(R.id.inputMessage);
		inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendClicked();
				}
				// Returning false leaves the event unconsumed, even after a send.
				return false;
			}
		});
		Button btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setTypeface(Typefaces.get(getApplicationContext(), "Delicious-Bold"));
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { sendClicked(); }
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen fetches again, so new messages appear without a manual
		// refresh.
		new FetchTask().execute();
	}
	
	/**
	 * An empty message or recipient is not sent.
	 */
	void sendClicked() {
		// The recipient is trimmed, but the text is sent as typed. The text is trimmed only to
		// test that it is not blank, so " hello " is sent with its spaces.
		final String to = inputTo.getText().toString().trim();
		final String text = inputMessage.getText().toString();
		if (to.length() > 0 && text.trim().length() > 0) {
			new SendTask().execute(to, text);
		}
	}
	
	/**
	 * Posts the session key alone and lists the reply's messages: {"m":[{"f","t","z","x"},..]}.
	 */
	private class FetchTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// An empty idkey triggers a blocking Login.check. If that also fails, the task returns
			// "", the JSONObject parse fails, and the connection snack shows.
			if (Login.idkey.length() > 0 || Login.check(getApplicationContext())) {
				return PostRequest.post(new Request.Builder().url(Constants.LOCOF_CHT_URL)
						.post(new FormEncodingBuilder().add("i", Login.idkey).build()).build());
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				final JSONObject reply = new JSONObject(result);
				// "icr" marks a stale session: the next fetch logs in again.
				if (reply.optString("error").equals("icr")) {
					Login.idkey = "";
				}
				// An error reply has no m, so getJSONArray throws and the connection snack shows.
				// For "icr", idkey has already been cleared above.
				final JSONArray m = reply.getJSONArray("m");
				final String user = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user", "");
				final ArrayList<String> relations = new ArrayList<String>();
				String latest = "";
				messages.clear();
				for (int n = 0; n < m.length(); n++) {
					final JSONObject message = m.getJSONObject(n);
					final HashMap<String, String> row = new HashMap<String, String>();
					row.put("head", message.optString("f") + " \u2192 " + message.optString("t") + "  "
							+ Helpers.getFastDateFormat(getApplicationContext()).format(message.optLong("z") * 1000L));
					row.put("x", message.optString("x"));
					messages.add(row);
					// The other party is t when the user sent the message (compared ignoring case)
					// and f otherwise. After the loop, latest holds the party of the last message
					// in the list.
					latest = message.optString("f").equalsIgnoreCase(user) ? message.optString("t") : message.optString("f");
					// relations keeps first-seen order with no duplicates, e.g. parties a, b, a
					// give [a, b].
					if (!relations.contains(latest)) {
						relations.add(latest);
					}
				}
				adapter.notifyDataSetChanged();
				inputTo.setAdapter(new ArrayAdapter<String>(ChatActivity.this, android.R.layout.simple_dropdown_item_1line, relations));
				// The other party of the latest message is the default recipient.
				if (inputTo.getText().length() == 0) {
					// The false argument sets the text without filtering, so no suggestion
					// dropdown opens. A recipient the user already typed is kept, and with no
					// messages latest is "", so the field stays empty.
					inputTo.setText(latest, false);
				}
			} catch (Exception e) {
				Snack.snack(ChatActivity.this, "An active internet connection is required to show the messages.");
			}
		}
	}
	
	/**
	 * Posts the session key, the recipient and the text; the backend answers "ok" or an error.
	 */
	private class SendTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			if (Login.idkey.length() > 0 || Login.check(getApplicationContext())) {
				return PostRequest.post(new Request.Builder().url(Constants.LOCOF_CHT_URL)
						.post(new FormEncodingBuilder().add("i", Login.idkey).add("to", params[0]).add("x", params[1]).build()).build());
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Any reply other than exactly "ok" is treated as a failure, including the "" returned
			// when no session could be had.
			if (result.equals("ok")) {
				inputMessage.setText("");
				new FetchTask().execute();
			} else {
				String error = "An active internet connection is required to send messages.";
				try {
					// "icr" marks a stale session: the next try logs in again.
					final String reply = new JSONObject(result).getString("error");
					if (reply.equals("icr")) {
						Login.idkey = "";
					} else {
						// Other backend error codes are shown as they arrive. A reply that is not
						// JSON keeps the connection message.
						error = reply;
					}
				} catch (Exception e) { }
				Snack.snack(ChatActivity.this, "Message not sent", error);
			}
		}
	}
}
