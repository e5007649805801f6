/*
 * Plain stand-in for the consent SDK's ConsentInformation (the SDK is not served here): it keeps
 * the status the app sets in the app's own preferences, UNKNOWN until set. No server tells the
 * location, so the request counts as coming from the EEA or an unknown place.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).commit();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // This stub calls back at once with the stored status and ignores the publisher ids,
        // whereas the SDK asks a server first.
        listener.onConsentInfoUpdated(getConsentStatus());
    }
}
