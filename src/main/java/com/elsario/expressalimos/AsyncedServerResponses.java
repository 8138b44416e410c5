/*
 * doInBackground runs the GET on a worker thread and onPostExecute, on the main thread, routes the
 * reply, with the userPin field carrying the pin from the first to the second. The context must be
 * a MainActivity. For the four login phases its currentFragment must be a LoginFragment, or the
 * cast throws. A phase that matches no case, such as "registerpush", drops the reply unread.
 */
package com.elsario.expressalimos;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.elsario.expressalimos.fragments.LoginFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GETs a backend url and hands the trimmed plain-text reply (empty when the request fails) to the
 * shown LoginFragment, by the phase the request was sent in.
 */
public class AsyncedServerResponses extends AsyncTask<String, Void, String> {

    private final Context context;
    private final String phase;
    private String userPin;

    public AsyncedServerResponses(Context context, String phase) {
        this.context = context;
        this.phase = phase;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Read from the url before the request so that signUp2 can hand the fragment the pin it
        // sent; it is null when the url has no userpin parameter.
        userPin = Uri.parse(urls[0]).getQueryParameter("userpin");
        try (InputStream in = new URL(urls[0]).openConnection().getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure gives the empty string, which reaches the handlers like any other
            // reply.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        MainActivity mainActivity = (MainActivity) context;
        switch (phase) {
            case "signUp1":
                ((LoginFragment) mainActivity.currentFragment).analyzeResponseSignUp1(result);
                break;
            case "signIn":
                ((LoginFragment) mainActivity.currentFragment).analyzeResponseSignIn(result);
                break;
            case "forgotemail":
                ((LoginFragment) mainActivity.currentFragment).analyzeResponseForgotEmail(result);
                break;
            case "signUp2":
                ((LoginFragment) mainActivity.currentFragment).analyzeResponseSignUp2(result, userPin);
                break;
        }
    }
}
