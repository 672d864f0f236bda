/* Stand-in for AdMob's full-screen ad callback (an ad service, not served). */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
