/*
 * A category that keeps the framework's own layout. Unlike the other preferences here it calls no
 * PrefUtil, so no preferenceIcon row is used.
 */
package com.aldevex.myworld.preferences;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/**
 * Category of the settings screens, made in code or inflated from XML.
 */
public class PreferenceCategoryCompat extends PreferenceCategory
{
	public PreferenceCategoryCompat(Context context)
	{
		super(context);
	}

	public PreferenceCategoryCompat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
