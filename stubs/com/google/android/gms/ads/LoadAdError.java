/* Stand-in for AdMob's load error (an ad service, not served). */
package com.google.android.gms.ads;

public class LoadAdError {
}
