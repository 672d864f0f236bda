/*
 * Two small helpers: an online check through the system connectivity service, and error reporting
 * that writes the detail to the log but shows only the message.
 */
package dev.dev7.dvpn.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as with no connection at all, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Shows the user a short message and logs the error behind it. */
    public static void showToastError(Activity activity, String message, String error) {
        Log.e("NetworkUtils", message + " " + error);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
