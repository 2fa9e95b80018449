/*
 * Stand-in for Google Play services (PendingResult): a result that is handed to a callback. The
 * stand-in's results are known when made, so the callback is called at once.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
