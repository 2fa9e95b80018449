/*
 * Dialog preference that picks a whole number between a minimum and a maximum on a seek bar,
 * snapped to a step size. The constructor reads the limits and labels from XML, and
 * onCreateDialogView loads the stored value and builds the dialog. onProgressChanged keeps mValue
 * and its label current while the user drags. onDialogClosed stores the value only when the dialog
 * is confirmed with a changed value.
 */
package com.aldevex.myworld.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.prefs.MaterialDialogPreference;
import com.aldevex.myworld.R;
import com.aldevex.myworld.service.Helpers;

public class SeekBarPreferenceCompat extends MaterialDialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private static final String localnamespace = "http://schemas.android.com/apk/res/com.aldevex.myworld";
	private static final String namespace="http://schemas.android.com/apk/res/android";

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// setIcon may run before the row is bound, so any drawable it stored earlier is applied
		// here once the ImageView exists.
		mIcon = (ImageView) view.findViewById(R.id.preferenceIcon);
		if (mIconDrawable != null) mIcon.setImageDrawable(mIconDrawable);
	}

	private SeekBar mSeekBar;
	private TextView mValueText;
	private Context mContext;
	private ImageView mIcon;
	private Drawable mIconDrawable;
	private String mDialogMessage, mText;
	private int mDefault, mMin, mMax, mStep, mValue = 0, mOriginal;

	/**
	 * min and step come from the app namespace and the other attributes from the android
	 * namespace. Missing attributes give a default of 0, a min of 0, a max of 100 and a step of 1.
	 */
	public SeekBarPreferenceCompat(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		mContext = context;

		mText = attrs.getAttributeValue(namespace,"text");
		mDialogMessage = attrs.getAttributeValue(namespace,"dialogMessage");
		mDefault = attrs.getAttributeIntValue(namespace,"defaultValue",0);
		mMax = attrs.getAttributeIntValue(namespace,"max",100);
		mMin = attrs.getAttributeIntValue(localnamespace,"min",0);
		mStep = attrs.getAttributeIntValue(localnamespace,"step",1);

		PrefUtil.setLayoutResource(this, attrs);
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) setWidgetLayoutResource(0);
	}

	@Override
	protected View onCreateDialogView()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (mDialogMessage != null) {
			TextView dialogMsg = new TextView(mContext);
			dialogMsg.setText(mDialogMessage);
			layout.addView(dialogMsg,params);
		}
		try {
			// A stored value of another type throws ClassCastException, and then the XML default
			// is used instead.
			mValue = getPersistedInt(mDefault);
		} catch (ClassCastException e) { mValue = mDefault; }

		// onDialogClosed compares against this snapshot, so a value the user left unchanged is not
		// saved again.
		mOriginal = mValue;
		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		updateText();
		layout.addView(mValueText,params);

		mSeekBar = new SeekBar(mContext);
		// The bar runs from 0 to max-min, with progress offset by min; min 10, max 60 and value 25
		// give a 0..50 bar at 25.
		mSeekBar.setMax(mMax-mMin);
		mSeekBar.setProgress(mValue -mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar, params);

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult && mOriginal != mValue)
		{
			if (shouldPersist()) persistInt(mValue);
			callChangeListener(mValue);
		}
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		if (mStep > 1) {
			// Snaps down to a multiple of the step in absolute terms. With min 3, step 5 and
			// progress 8: 11/5 is 2, times 5 is 10, minus 3 gives 7, so mValue is 10. The snapped
			// progress maps to itself, so the callback that setProgress may fire again leaves it
			// unchanged.
			value = Math.max(Math.round((mMin + value) / mStep) * mStep - mMin, 0);
			seek.setProgress(value);
		}
		mValue = mMin + value;
		updateText();
	}

	private void updateText()
	{
		String t;
		// Key "ma" at 3000 reads "Unlimited.". Otherwise the text attribute is appended to the
		// number, or the value goes through Helpers.secondToTime when there is no text. "
		// Default." is added when the value equals the default.
		if (getKey().equals("ma") && mValue == 3000) t = "Unlimited.";
		else
		{
			t = Integer.toString(mValue);
			if (mText == null) t = Helpers.secondToTime(mValue);
			else t += " "+mText;
			if (mValue == mDefault) t += " Default.";
		}
		mValueText.setText(t);
	}

	public void onStartTrackingTouch(SeekBar seek){}

	public void onStopTrackingTouch(SeekBar seek){}

	public void setIcon(Drawable icon)
	{
		mIconDrawable = icon;
		if (mIcon != null) mIcon.setImageDrawable(icon);
	}
}
