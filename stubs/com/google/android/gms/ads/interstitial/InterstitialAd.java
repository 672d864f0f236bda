/*
 * Stand-in for AdMob's interstitial ad (an ad service, not served). It has no ad to give unless a
 * test's own call to setAdAvailableForTests says so; a shown ad is a plain dialog that reports its
 * dismissal.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {

    private static boolean adAvailable = false;
    private FullScreenContentCallback fullScreenContentCallback;

    public static void setAdAvailableForTests(boolean available) {
        adAvailable = available;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adAvailable) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(dialog -> fullScreenContentCallback.onAdDismissedFullScreenContent())
                .show();
    }
}
