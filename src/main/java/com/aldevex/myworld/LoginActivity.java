/*
 * Collects a username and password, checks their length and the network, then posts them in a
 * background task and acts on the coded reply. Reply codes lead to an explanatory dialog or, on
 * success, to closing the screen. A blocking progress dialog and its showing flag are static, so
 * together with the static current reference they carry a running request across rotation.
 * onResume rebuilds the dialog for the visible instance and re-shows it if needed, and onPause
 * dismisses it. If an id key already exists when the screen resumes, it closes at once.
 */
package com.aldevex.myworld;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.util.Constants;
import com.aldevex.myworld.util.Login;
import com.aldevex.myworld.util.TextWatcher;
import com.aldevex.myworld.util.Typefaces;
import com.squareup.okhttp.Request;

public class LoginActivity extends AppCompatActivity {
	
	/**
	 * Static so onPostExecute of a task started by an earlier instance can still reach it;
	 * onResume replaces it with one bound to the instance on show.
	 */
	static MaterialDialog mProgressDialog;
	/**
	 * True from onPreExecute until the reply is handled; it is also saved in the bundle, so a
	 * rotated screen knows to show the dialog again.
	 */
	private static boolean mProgressDialogShowing = false;
	/** The screen on show: a request that outlives a rotation reports to it, not to the destroyed one. */
	private static LoginActivity current;
	
	EditText inputUser, inputPass;
	TextView errorUser, errorPass;
	
	/**
	 * Typing in a field clears its own error label; these are attached only between onResume and
	 * onPause.
	 */
	private TextWatcher inputUserWatcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			errorUser.setText("");
		}
	};
	
	private TextWatcher inputPassWatcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			errorPass.setText("");
		}
	};
	
	/*
	 * ******
	 * EVENTS
	 * ******
	 */
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Layout loading
        setContentView(R.layout.loginactivity);
        // Every new instance, including one recreated by rotation, becomes the target for replies
        // to a request still running.
        current = this;
        
        // Set fonts
        Typeface dRoman = Typefaces.get(getApplicationContext(), "Delicious-Roman");
        // Username & password elements (inputField, errorfield)
        inputUser = (EditText)findViewById(R.id.inputUser);
        inputUser.setTypeface(dRoman);
        errorUser = (TextView)findViewById(R.id.errorUser);
        inputPass = (EditText)findViewById(R.id.inputPass);
        inputPass.setTypeface(dRoman);
        errorPass = (TextView)findViewById(R.id.errorPass);
        
        // Restore field contents and dialog state from the savedInstanceState
        if (savedInstanceState != null) {
        	// Restored before the text watchers are attached in onResume, so putting the text back
        	// does not wipe the restored error labels.
        	inputUser.setText(savedInstanceState.getString("inputUser"));
        	errorUser.setText(savedInstanceState.getString("errorUser"));
        	inputPass.setText(savedInstanceState.getString("inputPass"));
        	errorPass.setText(savedInstanceState.getString("errorPass"));
        	mProgressDialogShowing = savedInstanceState.getBoolean("mProgress");
        }
        
        // Setup onclick listeners
        final Context appContext = getApplicationContext();
        Typeface dBold = Typefaces.get(appContext, "Delicious-Bold");
        Button button;
        button = (Button)findViewById(R.id.btnRegister);
        button.setTypeface(dBold);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The typed username is passed on as the "username" extra, and this screen closes
				// so Back from registration does not return to it.
				Intent intent = new Intent(appContext, RegisterActivity.class)
				.putExtra("username", inputUser.getText().toString());
				finish();
				startActivity(intent);
			}
		});
        button = (Button)findViewById(R.id.btnLogin);
        button.setTypeface(dBold);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { loginButtonClicked(); }
		});
        
        // Set fonts of the labels
        ((TextView)findViewById(R.id.labelUser)).setTypeface(dBold);
        ((TextView)findViewById(R.id.labelPass)).setTypeface(dBold);
        errorUser.setTypeface(dBold);
        errorPass.setTypeface(dBold);
        
        // Listener for when the password is entered and EITHER the "Done" action or the Enter key is pressed.
        inputPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		// Fires for a hardware Enter on key-down only, so one press does not log in twice,
	    		// or for the keyboard's Done action.
	    		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
	    			loginButtonClicked();
	    		}
	    		// Returning false leaves the keyboard's default handling in place.
	    		return false;
	    	}
	    });
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Removed here because onResume adds them again; leaving them on would stack duplicate
		// listeners on every resume.
		inputUser.removeTextChangedListener(inputUserWatcher);
		inputPass.removeTextChangedListener(inputPassWatcher);
		
		// A finishing screen won't be recreated, so the flag is cleared and the next instance
		// starts without a progress dialog.
		if (this.isFinishing()) {
			mProgressDialogShowing = false;
		}
		// Dismissed on every pause so the dialog window never outlives the activity it was built
		// on.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // A non-empty idkey means a login already succeeded, possibly during the pause, so this
        // screen closes instead of waiting for input.
        if (Login.idkey.length() == 0) { // Check if a user ID already exists: this means a user is already logged in!
        	// Add listeners that clear the error labels while typing
			inputUser.addTextChangedListener(inputUserWatcher);
			inputPass.addTextChangedListener(inputPassWatcher);
			
        	mProgressDialog = new MaterialDialog.Builder(this)
        		.title("Logging in")
				.progress(true, 0)
				.progressIndeterminateStyle(true)
				.cancelable(false)
				.build();
			
			// Re-shows the dialog when a request started before a rotation or pause is still
			// outstanding.
			if (mProgressDialogShowing) { mProgressDialog.show(); }
        } else { // Already logged in: close this activity
        	finish();
        }
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
	        // Save field contents and dialog state
		outstate.putString("inputUser", inputUser.getText().toString());
		outstate.putString("errorUser", errorUser.getText().toString());
		outstate.putString("inputPass", inputPass.getText().toString());
		outstate.putString("errorPass", errorPass.getText().toString());
		outstate.putBoolean("mProgress", mProgressDialogShowing);
	}
	
	/*
	 * ******************
	 * TASKS & TASK-RELATED ROUTINES
	 * ******************
	 */
	
	void focusOnView(final View focusable) {
        // Scrolls so the top of the view's parent sits 8dp below the top of the scroll view; at
        // density 2.0 that is 16 pixels above it, and Math.max stops a negative offset for views
        // near the top.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	((ScrollView)findViewById(R.id.scrollView)).smoothScrollTo(0,
            			Math.max(0, ((View)focusable.getParent()).getTop()-(int)(8*getResources().getDisplayMetrics().density)));
            }
        });
    }
	
	void loginButtonClicked() {
		// Check input and retrieve username & password
		View focus = null;
		// The username check runs second, so when both fields are too short (under 4 and 6
		// characters) focus and scrolling end on the username error.
		if (inputPass.getText().length() < 6) {
			errorPass.setText("Password too short");
			inputPass.requestFocus();
			focus = errorPass;
		}
		if (inputUser.getText().length() < 4) {
			errorUser.setText("Username too short");
			inputUser.requestFocus();
			focus = errorUser;
		}
		
		if (focus == null) {
			ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = connectivity.getActiveNetworkInfo();
		    // Needs an active network that is both connected and available; otherwise no request
		    // is sent and a dialog explains why.
		    if (info != null && info.isConnected() && info.isAvailable()) {
		    	Bundle login = new Bundle();
		    	login.putString("username", inputUser.getText().toString());
		    	login.putString("password", inputPass.getText().toString());
		    	// The credentials travel in a Bundle because the task's doInBackground takes
		    	// Bundle parameters.
		    	new LoginTask().execute(login);
		    } else {
		    	// Request user to connect
		    	new MaterialDialog.Builder(this)
				.title("No Internet Connection")
				.content("Your device does not have an active internet connection right now.\nTry again when you're connected.")
				.positiveText(R.string.word_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						inputUser.requestFocus();
        				focusOnView(errorUser);
					}
				})
				.show();
		    }
		} else {
			focusOnView(focus);
		}
	}
	
	private class LoginTask extends AsyncTask<Bundle, Void, String> {
		@Override
		protected String doInBackground(Bundle... params) {
			// Adds the u and p fields to the common post fields from Login and returns whatever
			// string PostRequest.post gives back for onPostExecute.
			return PostRequest.post(new Request.Builder().url(Constants.LOCOF_LOG_URL).post(
					Login.getBasicPostData(getApplicationContext())
					.add("u", params[0].getString("username")).add("p", params[0].getString("password"))
					.build()).build());
		}
		
		@Override
		protected void onPostExecute(String result) {
			// If the screen was recreated while the request ran, the reply is replayed through a
			// task bound to the current instance, so its dialogs and finish act on the visible
			// screen.
			if (current != LoginActivity.this) {
				current.new LoginTask().onPostExecute(result);
				return;
			}
			final Context appContext = getApplicationContext();
    		// Any other code only dismisses the progress dialog.
    		switch (Login.handleLoginResponse(appContext, result)) {
    		// Login.handleLoginResponse turns the raw reply into a code; the four cases here each
    		// end with the focus back on the username field or the screen closed.
    		case Login.LOGIN_ICR:
    			// Incorrect username / password
    			new MaterialDialog.Builder(LoginActivity.this)
				.title("Incorrect Username / Password")
				.content("Could not log in using the given username and/or password.\nMake sure the details you entered are valid, then try again."
						+ "\n\nIf you do not have an account yet, you may register one by clicking the Register button in the bottom of the screen.")
				.positiveText(R.string.word_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Only the password is cleared after a rejected login, so the username can
						// be corrected or reused.
						inputPass.setText("");
						dialog.dismiss();
						inputUser.requestFocus();
        				focusOnView(errorUser);
					}
				})
				.show();
    			break;
    		// Closes the screen on a successful login; onResume's idkey check would also close it
    		// on return.
    		case Login.LOGIN_OK:
    			// Successful login: close this activity
				finish();
    			break;
    		case Login.LOGIN_MTN:
    			// Server maintenance
    			new MaterialDialog.Builder(LoginActivity.this)
				.title("Server Maintenance")
				.content("The server is currently down for maintenance.\nTry again in a couple of minutes.")
				.positiveText(R.string.word_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						inputUser.requestFocus();
        				focusOnView(errorUser);
					}
				})
				.show();
    			break;
    		// The raw server reply is shown as-is so the user can see what came back.
    		case Login.LOGIN_ERR:
    			// Unexpected response
    			new MaterialDialog.Builder(LoginActivity.this)
				.title("Unexpected Response")
				.content("Received an unexpected response:\n" + result)
				.positiveText(R.string.word_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						inputUser.requestFocus();
        				focusOnView(errorUser);
					}
				})
				.show();
    			break;
    		default:
    			break;
    		}
			
			// Reached for every code, including unknown ones, so the progress dialog never stays
			// up after a reply.
			mProgressDialogShowing = false;
			mProgressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The flag is set before showing, so a rotation during the request brings the dialog
			// back.
			mProgressDialogShowing = true;
			mProgressDialog.show();
		}
	}
}
