package dev.dev7.dvpn.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/** A modal progress dialog, shown while an ad loads. */
public class ProcessDialog extends Dialog {

    public ProcessDialog(Activity activity) {
        super(activity);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }
}
