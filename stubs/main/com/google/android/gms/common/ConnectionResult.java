/*
 * Stand-in for Google Play services (ConnectionResult): only the SUCCESS code. The stand-in never
 * fails a connection, so no failure result is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
