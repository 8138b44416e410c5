/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers and Play services. It has only
 * the members that PushRegistrator calls; the token is a random one made once for the install
 * (here: once for the running process).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
