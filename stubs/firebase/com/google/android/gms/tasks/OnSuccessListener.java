/* Stand-in for Play services' OnSuccessListener, part of the Firebase Cloud Messaging stand-in. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
