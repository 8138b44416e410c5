/*
 * One static check on the system ConnectivityManager's active network.
 */
package com.elsario.expressalimos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {

    /** True when the device has a connected network. */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null test must
        // come first.
        return networkInfo != null && networkInfo.isConnected();
    }
}
