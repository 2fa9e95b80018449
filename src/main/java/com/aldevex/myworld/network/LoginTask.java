/*
 * Runs Login.check off the main thread, then opens the given activity class in a new task on true
 * or passes the error text to Snack on false. The constructor executes the task itself, so
 * creating an instance is all a caller does, and each instance runs only once.
 */
package com.aldevex.myworld.network;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.aldevex.myworld.snackbar.Snack;
import com.aldevex.myworld.util.Login;

/**
 * This runs an async task that checks if the user is logged in.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    private Activity mActivity;
    private Class<?> mClass;
    private String mError;

    /**
     * Create the async task to login and take next action.
     * @param activity Current activity
     * @param next_class Class to open after login
     * @param error_text Text displayed when the user isn't logged in
     */
    public LoginTask(Activity activity, Class<?> next_class, String error_text) {
        mActivity = activity;
        mClass = next_class;
        mError = error_text;
        // Because execute is called here, the fields above must be assigned first, since
        // doInBackground reads them.
        this.execute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return Login.check(mActivity);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Skips all UI work if the activity began finishing while the check ran in the background.
        if (mActivity.isFinishing())
            return;
        if (success)
            mActivity.startActivity(new Intent(mActivity, mClass)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        else
            Snack.snack(mActivity, mError);
    }

} // class LoginTask
