/*
 * Plain stand-in for the ad SDK's InterstitialAd (the SDK is not served here): no ad is served,
 * so loadAd sends nothing (it keeps the request so a run or test can see it), isLoaded() is
 * false and show() does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdRequest lastRequest;

    public InterstitialAd(Context context) {
    }

    /**
     * This stub ignores the ad unit id, whereas the SDK keeps it and requires it before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
