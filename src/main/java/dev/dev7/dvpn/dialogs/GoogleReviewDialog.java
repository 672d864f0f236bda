/*
 * Gates a rating prompt on a static connection flag and a stored answer. Either button records the
 * answer, and only Rate opens the store page.
 */
package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.fragments.HomeFragment;

/** Asks for a review once the user has connected successfully, until the user answers. */
public class GoogleReviewDialog {

    public GoogleReviewDialog(Context context, Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences("googleReview", Context.MODE_PRIVATE);
        // Both checks run at each construction, so building it again after an answer shows
        // nothing.
        if (!HomeFragment.isUserConnectedSuccessfully || preferences.getBoolean("answered", false)) {
            return;
        }
        DialogInterface.OnClickListener answer = (dialog, which) -> {
            // Stored before the button is acted on. Back dismisses without calling either button,
            // so the prompt can come again.
            preferences.edit().putBoolean("answered", true).apply();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateDialog.UPDATE_LINK)));
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying " + context.getString(R.string.app_name) + "?")
                .setMessage("Please rate us on Google Play.")
                .setPositiveButton("Rate", answer)
                .setNegativeButton("No thanks", answer)
                .show();
    }
}
