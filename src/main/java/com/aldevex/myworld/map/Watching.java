/*
 * Holds package-wide static state: an int counter and a string list.
 */
package com.aldevex.myworld.map;

import java.util.ArrayList;

class Watching {

    static int number_watching = 0;
    static final ArrayList<String> watching = new ArrayList<>();

} // class Watching
