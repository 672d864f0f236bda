package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows itself at once and asks to confirm; the listener hears only a confirmation. */
public class DisconnectDialog {

    public interface DisconnectListener {
        void onDisconnect();
    }

    public DisconnectDialog(Activity activity, DisconnectListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Disconnect")
                .setMessage("Do you want to stop the VPN connection?")
                .setPositiveButton("Disconnect", (dialog, which) -> listener.onDisconnect())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
