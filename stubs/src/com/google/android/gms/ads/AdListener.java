/*
 * Plain stand-in for the ad SDK's AdListener (the SDK is not served here). No ad is served, so
 * the stand-ins never call it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
