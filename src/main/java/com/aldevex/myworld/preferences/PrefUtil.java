/*
 * Applies the shared preference_row layout to a preference unless its XML already names a layout.
 */
package com.aldevex.myworld.preferences;

import android.preference.Preference;
import android.util.AttributeSet;

import com.aldevex.myworld.R;

/**
 * Gives the app's preferences their row layout, which holds the preferenceIcon view.
 */
public final class PrefUtil
{
	private static final String namespace = "http://schemas.android.com/apk/res/android";

	/**
	 * A layout set with android:layout in the XML is kept.
	 */
	public static void setLayoutResource(Preference preference, AttributeSet attrs)
	{
		// getAttributeResourceValue returns the default 0 when android:layout is absent, so only
		// then is preference_row set. Preferences built in code have null attrs and always get it.
		if (attrs == null || attrs.getAttributeResourceValue(namespace, "layout", 0) == 0)
			preference.setLayoutResource(R.layout.preference_row);
	}
}
