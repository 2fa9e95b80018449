/*
 * Gives every android.text.TextWatcher callback an empty body so a subclass overrides only what it
 * reacts to; its simple name matches the platform interface, so code using both must qualify one.
 */
package com.aldevex.myworld.util;

import android.text.Editable;

/**
 * TextWatcher with empty methods, so a caller overrides only the one it needs.
 */
public abstract class TextWatcher implements android.text.TextWatcher
{
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
