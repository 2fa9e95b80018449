/*
 * Hands the activity's lifecycle calls, content view and menu inflater to a lazily made
 * AppCompatDelegate, which then owns the window decor. The delegate must see every lifecycle step
 * in step with the activity.
 */
package com.aldevex.myworld.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;

/**
 * Base of the settings screens: a PreferenceActivity that gets its window, action bar and options
 * menu from AppCompat, like the app's other screens.
 */
@SuppressWarnings("deprecation")
public class PreferenceActivityCompat extends PreferenceActivity
{
	private AppCompatDelegate mDelegate;

	private AppCompatDelegate getDelegate()
	{
		// Made once, on first use; the null argument means no AppCompatCallback.
		if (mDelegate == null) mDelegate = AppCompatDelegate.create(this, null);
		return mDelegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view factory has to be installed before super.onCreate inflates any view, or
		// AppCompat cannot swap in its widgets.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// In the later lifecycle steps the delegate follows super, the reverse of onCreate.
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Goes through the delegate so the layout sits inside AppCompat's decor and action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}
}
