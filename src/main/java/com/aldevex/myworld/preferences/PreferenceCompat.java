/*
 * A plain preference that draws its icon itself. setIcon stores the drawable and requests a
 * rebind, and onBindView sets it on the row's preferenceIcon view.
 */
package com.aldevex.myworld.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.aldevex.myworld.R;

/**
 * Preference in the app's row layout; setIcon shows the icon in its preferenceIcon view.
 */
public class PreferenceCompat extends Preference
{
	private Drawable mIconDrawable;

	public PreferenceCompat(Context context)
	{
		this(context, null);
	}

	public PreferenceCompat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Shared row layout, unless the XML sets android:layout.
		PrefUtil.setLayoutResource(this, attrs);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.preferenceIcon)).setImageDrawable(mIconDrawable);
	}

	@Override
	public void setIcon(Drawable icon)
	{
		// super.setIcon is not called, so only onBindView shows the icon. Passing the same
		// drawable again does nothing.
		if (icon != mIconDrawable)
		{
			mIconDrawable = icon;
			notifyChanged();
		}
	}
}
