/*
 * Getting the Firebase token is asynchronous, so the request is built and sent only inside the
 * success listener; if the token cannot be had, nothing is sent. The request goes out through
 * AsyncedServerResponses with the phase "registerpush", which none of its cases handles, so the
 * reply is not looked at.
 */
package com.elsario.expressalimos.push;

import android.content.Context;
import android.net.Uri;

import com.elsario.expressalimos.AsyncedServerResponses;
import com.elsario.expressalimos.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/** Sends this device's push token, with the user's number and pin, to the backend. */
public class PushRegistrator {

    private final Context context;

    public PushRegistrator(Context context) {
        this.context = context;
    }

    /**
     * number and pin are final because the listener captures them and runs later.
     */
    public void registerPushNotifications(final String number, final String pin) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                // Uri.Builder percent-encodes each parameter value, so a token containing reserved
                // characters reaches the server intact.
                String url = Uri.parse("https://backend.example/develop/scripts/elsario2/register.php").buildUpon()
                        .appendQueryParameter("action", "registerpush")
                        .appendQueryParameter("number", number)
                        .appendQueryParameter("userpin", pin)
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("agent", context.getString(R.string.agent))
                        .appendQueryParameter("platform", "android")
                        .build().toString();
                new AsyncedServerResponses(context, "registerpush").execute(url);
            }
        });
    }
}
