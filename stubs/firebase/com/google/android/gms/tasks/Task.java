/* Stand-in for Play services' Task, part of the Firebase Cloud Messaging stand-in: a task already done. */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
