package com.aldevex.myworld.map;

/**
 * Called with true for a clockwise turn of the dial and false for a counter-clockwise one.
 */
interface OnDialerChangeListener {
    void onDialerChanged(boolean clockwise);
}
