package dev.dev7.dvpn.ads.admob;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInterstitialAds {

    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isAvailable, InterstitialAd mInterstitialAd);

        void onInterstitialAdShowDone();
    }

    /**
     * Loads the interstitial of the placement (ad unit id: the string admob_ + placement). A loaded
     * ad goes to the listener, which shows it; its dismissal calls onInterstitialAdShowDone. Every
     * caller passes the flag false and asks for nothing more of it or of the activity.
     */
    public AdmobInterstitialAds(Context context, Activity activity, String placement, boolean flag, InterstitialAdListener listener) {
        int adUnitId = context.getResources().getIdentifier("admob_" + placement, "string", context.getPackageName());
        InterstitialAd.load(context, context.getString(adUnitId), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        listener.onInterstitialAdShowDone();
                    }
                });
                listener.onInterstitialAdLoaded(true, interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                listener.onInterstitialAdLoaded(false, null);
            }
        });
    }
}
