/*
 * Collects a username, password and e-mail, checks them locally, and posts them with the basic
 * login data to the registration endpoint from an AsyncTask. The reply goes through
 * Login.handleLoginResponse: either the user is logged in and the screen finishes, or a dialog
 * explains the problem and returns focus to the faulty field. The progress dialog and its showing
 * flag are static, so a request started before a rotation can report to the new instance, which
 * current points to. onSaveInstanceState and onCreate carry the fields, their error texts and the
 * flag across recreation.
 */
package com.aldevex.myworld;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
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

/**
 * Registration screen, built like LoginActivity. A successful registration logs the user in, so it
 * finishes itself once Login.idkey is set and WelcomeActivity leads on.
 */
public class RegisterActivity extends AppCompatActivity {
	
	/**
	 * A new dialog is built in every onResume for the current instance and dismissed in onPause.
	 * Being static, it lets the task's onPostExecute reach whichever dialog is live.
	 */
	static MaterialDialog mProgressDialog;
	/**
	 * True from onPreExecute until onPostExecute, so a recreated screen shows the dialog again in
	 * onResume. It is cleared when the screen finishes.
	 */
	private static boolean mProgressDialogShowing = false;
	/** The screen on show: a request that outlives a rotation reports to it, not to the destroyed one. */
	private static RegisterActivity current;
	
	EditText inputUser, inputPass, inputEmail;
	TextView errorUser, errorPass, errorEmail;
	
	/**
	 * Each watcher blanks its field's error text as soon as the user edits the field. The watchers
	 * are attached in onResume and detached in onPause, so restoring saved text in onCreate keeps
	 * the restored errors.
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
	
	private TextWatcher inputEmailWatcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			errorEmail.setText("");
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
        setContentView(R.layout.registeractivity);
        // Set right after the layout, so a RegisterTask still running from an earlier instance
        // forwards its result to this one.
        current = this;
        
        // Set fonts
        Typeface dRoman = Typefaces.get(getApplicationContext(), "Delicious-Roman");
        inputUser = (EditText)findViewById(R.id.inputUser);
        inputUser.setTypeface(dRoman);
        errorUser = (TextView)findViewById(R.id.errorUser);
        inputPass = (EditText)findViewById(R.id.inputPass);
        inputPass.setTypeface(dRoman);
        errorPass = (TextView)findViewById(R.id.errorPass);
        inputEmail = (EditText)findViewById(R.id.inputEmail);
        inputEmail.setTypeface(dRoman);
        errorEmail = (TextView)findViewById(R.id.errorEmail);
        
        // Restore field contents and dialog state, or take over the username typed at login
        if (savedInstanceState != null) {
        	inputUser.setText(savedInstanceState.getString("inputUser"));
        	errorUser.setText(savedInstanceState.getString("errorUser"));
        	inputPass.setText(savedInstanceState.getString("inputPass"));
        	errorPass.setText(savedInstanceState.getString("errorPass"));
        	inputEmail.setText(savedInstanceState.getString("inputEmail"));
        	errorEmail.setText(savedInstanceState.getString("errorEmail"));
        	// The flag is static and may already hold this value. Restoring it from the bundle
        	// covers a recreated process, where static fields start at their defaults.
        	mProgressDialogShowing = savedInstanceState.getBoolean("mProgress");
        } else if (getIntent().getStringExtra("username") != null) {
        	inputUser.setText(getIntent().getStringExtra("username"));
        }
        
        Typeface dBold = Typefaces.get(getApplicationContext(), "Delicious-Bold");
        Button button = (Button)findViewById(R.id.btnRegister);
        button.setTypeface(dBold);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { registerButtonClicked(); }
		});
        
        // Set fonts of the labels
        ((TextView)findViewById(R.id.labelUser)).setTypeface(dBold);
        ((TextView)findViewById(R.id.labelPass)).setTypeface(dBold);
        ((TextView)findViewById(R.id.labelEmail)).setTypeface(dBold);
        errorUser.setTypeface(dBold);
        errorPass.setTypeface(dBold);
        errorEmail.setTypeface(dBold);
        
        // The e-mail is the last field: "Done" or Enter there registers.
        inputEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		// A hardware Enter comes with a key event, and only ACTION_DOWN counts, so one
	    		// press does not register twice. The keyboard's Done action is matched by
	    		// actionId, and its event may be null.
	    		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
	    			registerButtonClicked();
	    		}
	    		return false;
	    	}
	    });
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		inputUser.removeTextChangedListener(inputUserWatcher);
		inputPass.removeTextChangedListener(inputPassWatcher);
		inputEmail.removeTextChangedListener(inputEmailWatcher);
		
		// Only a finishing screen clears the flag. On rotation the flag stays set, so the next
		// instance shows the dialog again.
		if (this.isFinishing()) {
			mProgressDialogShowing = false;
		}
		if (mProgressDialog != null) {
			// The dialog belongs to this activity's window, so it is dismissed before the activity
			// goes away. onResume builds a new one.
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // A non-empty idkey means a registration or login has already succeeded, for example while
        // this screen was paused, so there is nothing left to do here.
        if (Login.idkey.length() == 0) {
			inputUser.addTextChangedListener(inputUserWatcher);
			inputPass.addTextChangedListener(inputPassWatcher);
			inputEmail.addTextChangedListener(inputEmailWatcher);
			
        	// Built every time but shown only while a request is pending. It cannot be cancelled,
        	// so the user cannot act while the request runs.
        	mProgressDialog = new MaterialDialog.Builder(this)
        		.title("Registering")
				.progress(true, 0)
				.progressIndeterminateStyle(true)
				.cancelable(false)
				.build();
			
			if (mProgressDialogShowing) { mProgressDialog.show(); }
        } else { // Already logged in: close this activity
        	finish();
        }
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		
		outstate.putString("inputUser", inputUser.getText().toString());
		outstate.putString("errorUser", errorUser.getText().toString());
		outstate.putString("inputPass", inputPass.getText().toString());
		outstate.putString("errorPass", errorPass.getText().toString());
		outstate.putString("inputEmail", inputEmail.getText().toString());
		outstate.putString("errorEmail", errorEmail.getText().toString());
		outstate.putBoolean("mProgress", mProgressDialogShowing);
	}
	
	/*
	 * ******************
	 * TASKS & TASK-RELATED ROUTINES
	 * ******************
	 */
	
	void focusOnView(final View focusable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	((ScrollView)findViewById(R.id.scrollView)).smoothScrollTo(0,
            			Math.max(0, ((View)focusable.getParent()).getTop()-(int)(8*getResources().getDisplayMetrics().density)));
            }
        });
    }
	
	void registerButtonClicked() {
		// The checks run bottom-up, so the topmost faulty field gets the focus.
		View focus = null;
		// The limits are an e-mail matching Android's address pattern, a password of at least 6
		// characters and a username of at least 4. For example, "abc" fails and "abcd" passes.
		if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText()).matches()) {
			errorEmail.setText("Invalid e-mail address");
			inputEmail.requestFocus();
			focus = errorEmail;
		}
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
		
		// The network is checked only when all fields are valid. It must be active, connected and
		// available.
		if (focus == null) {
			ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = connectivity.getActiveNetworkInfo();
		    if (info != null && info.isConnected() && info.isAvailable()) {
		    	Bundle register = new Bundle();
		    	register.putString("username", inputUser.getText().toString());
		    	register.putString("password", inputPass.getText().toString());
		    	register.putString("email", inputEmail.getText().toString());
		    	new RegisterTask().execute(register);
		    } else {
		    	new MaterialDialog.Builder(this)
				.title("No Internet Connection")
				.content("Your device does not have an active internet connection right now.\nTry again when you're connected.")
				.positiveText(R.string.word_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						// With no connection, focus goes back to the username at the top of the
						// form.
						inputUser.requestFocus();
        				focusOnView(errorUser);
					}
				})
				.show();
		    }
		} else {
			// focusOnView scrolls to the parent of the error view, not to the input itself.
			focusOnView(focus);
		}
	}
	
	/**
	 * Shows a dialog with an OK button that puts the focus back on the given field.
	 */
	void showDialog(final String title, final String content, final EditText field, final TextView error) {
		new MaterialDialog.Builder(this)
		.title(title)
		.content(content)
		.positiveText(R.string.word_ok)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
				field.requestFocus();
				focusOnView(error);
			}
		})
		.show();
	}
	
	private class RegisterTask extends AsyncTask<Bundle, Void, String> {
		@Override
		protected String doInBackground(Bundle... params) {
			// Runs on the background thread. It starts from the form that Login.getBasicPostData
			// builds for this context and adds u, p and e.
			return PostRequest.post(new Request.Builder()
					.url(Constants.LOCOF_REG_URL)
					.post(Login.getBasicPostData(getApplicationContext())
					.add("u", params[0].getString("username")).add("p", params[0].getString("password"))
					.add("e", params[0].getString("email"))
					.build()).build());
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A rotation during the request leaves this task bound to the destroyed instance. A
			// throwaway task created on current handles the result against the live screen and its
			// dialog instead.
			if (current != RegisterActivity.this) {
				current.new RegisterTask().onPostExecute(result);
				return;
			}
    		// Registration replies use the login reply codes, so the same handler decides the
    		// outcome.
    		switch (Login.handleLoginResponse(getApplicationContext(), result)) {
    		case Login.LOGIN_OK:
    			// Registered and logged in: close this activity
				finish();
    			break;
    		case Login.LOGIN_TKN:
    			showDialog("Username Taken", "The username you entered is already in use.\nChoose another username, then try again.", inputUser, errorUser);
    			break;
    		case Login.LOGIN_EIV:
    			showDialog("Invalid E-mail Address", "The server did not accept the e-mail address you entered.\nMake sure it is valid, then try again.", inputEmail, errorEmail);
    			break;
    		case Login.LOGIN_MTN:
    			showDialog("Server Maintenance", "The server is currently down for maintenance.\nTry again in a couple of minutes.", inputUser, errorUser);
    			break;
    		case Login.LOGIN_ERR:
    			showDialog("Unexpected Response", "Received an unexpected response:\n" + result, inputUser, errorUser);
    			break;
    		// Any other code leaves the form as it is; only the progress dialog closes.
    		default:
    			break;
    		}
			
			// Cleared after every reply, whatever the outcome, so a later rotation does not show
			// the dialog again.
			mProgressDialogShowing = false;
			mProgressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the main thread before doInBackground, so the dialog is up before the
			// request starts.
			mProgressDialogShowing = true;
			mProgressDialog.show();
		}
	}
}
