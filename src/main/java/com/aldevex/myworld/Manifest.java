/*
 * Holds the package's custom permission name as a constant.
 */
package com.aldevex.myworld;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.aldevex.myworld.permission.C2D_MESSAGE";
    }
}
