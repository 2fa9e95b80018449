package com.aldevex.myworld.map;

/**
 * Called with true when the dialer becomes visible and false when it is hidden.
 */
interface OnDialerChangeListener {
    void onDialerChanged(boolean visible);
}
