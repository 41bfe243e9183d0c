// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (the ad SDK is not served
// here): what happens to a full screen ad once shown. The stand-in never shows one.
package com.google.android.gms.ads;

public class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
