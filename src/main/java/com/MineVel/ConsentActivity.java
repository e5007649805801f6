/*
 * Acts as the launch screen that settles ad consent before handing off to MainActivity. When
 * started by a share intent, it first pulls the last "http" link out of the shared text and stores
 * it as "share_url" in the "pdf" preferences. It then reads "ConsentFlag" from the "adConsent"
 * preferences and either opens MainActivity at once or asks the Google consent SDK for the user's
 * status, showing a consent form when the SDK cannot decide. The consent callbacks record the
 * chosen status with the SDK and end by opening MainActivity, which clears the task and finishes
 * this activity.
 */
package com.MineVel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentActivity extends AppCompatActivity {

    /**
     * Holds the "adConsent" preferences; it is assigned in onCreate before requestConsent runs,
     * because the consent and form callbacks write "ConsentFlag" through it.
     */
    SharedPreferences prefs;
    /**
     * Assigned only by showConsentForm; dismissConsentForm checks it for null before showing the
     * form.
     */
    private ConsentForm consentForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        try {
            // If the intent has no action or no EXTRA_TEXT, the resulting exception is caught by
            // the outer catch and the share step is skipped.
            if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
                String selectedText = getIntent().getStringExtra(Intent.EXTRA_TEXT).toString();

                selectedText = selectedText.replaceAll(" ", "");

                String link = "";

                try {

                    link = selectedText.substring(selectedText.lastIndexOf("http"), selectedText.length());

                } catch(Exception e){

                }

                // This local prefs shadows the field and points at the "pdf" store; commit writes
                // synchronously, before the consent check starts.
                SharedPreferences prefs = getSharedPreferences("pdf", 0);

                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("share_url", link).commit();

            }
        } catch(Exception e){

        }

        prefs = getSharedPreferences(
                "adConsent", Context.MODE_PRIVATE);

        // A stored flag means consent was already settled on an earlier launch, so the SDK round
        // trip is skipped.
        if(!prefs.getBoolean("ConsentFlag", false))
            requestConsent();
        else
            openMainActivity();
    }

    //Here we request consent info
    private void requestConsent() {


        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                switch (consentStatus) {
                    // Statuses the SDK already knows are saved as final and applied before moving
                    // on.
                    case PERSONALIZED:
                        prefs.edit().putBoolean("ConsentFlag", true).apply();
                        setPersonalizedConsent();
                        openMainActivity();
                        break;
                    case NON_PERSONALIZED:
                        prefs.edit().putBoolean("ConsentFlag", true).apply();
                        setNonPersonalizedConsent();
                        openMainActivity();
                        break;
                    case UNKNOWN:
                        ConsentInformation consentInformation = ConsentInformation.getInstance(getBaseContext());

                        // Only users in the EEA, or whose location is unknown, see the form;
                        // everyone else is marked personalized and the flag is saved.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                        } else {
                            prefs.edit().putBoolean("ConsentFlag", true).apply();
                            setPersonalizedConsent();
                            openMainActivity();
                        }
                        break;
                    // This path does not save ConsentFlag, so consent is requested again on the
                    // next launch.
                    default:
                        setPersonalizedConsent();
                        openMainActivity();
                }
            }

            // A failed update falls back to personalized ads without saving the flag, so the
            // request is retried on the next launch.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                setPersonalizedConsent();
                openMainActivity();
            }
        });
    }

    private void openMainActivity(){
        Intent i = new Intent(ConsentActivity.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes this activity from the back stack, and finish ends it
        // either way, so Back in MainActivity never returns here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy.example/policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this,privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (isFinishing()){
                            // The activity is terminating.
                            return;
                        }
                        // dismissConsentForm shows the loaded form and returns true; it returns
                        // false only when consentForm is null, and then personalized ads are
                        // applied without a form.
                        if (!dismissConsentForm()) {
                            setPersonalizedConsent();
                            openMainActivity();
                        }
                    }

                    // A form that fails to load also falls back to personalized ads and leaves the
                    // flag unsaved.
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form failed to load.
                        setPersonalizedConsent();
                        openMainActivity();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was opened.
                    }

                    // Every close saves the flag; an ad-free choice leaves the SDK status as it
                    // was, and UNKNOWN is treated as non-personalized.
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        prefs.edit().putBoolean("ConsentFlag", true).apply();
                        if(!userPrefersAdFree){
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setPersonalizedConsent();
                                    break;
                                case NON_PERSONALIZED:
                                    setNonPersonalizedConsent();
                                    break;
                                case UNKNOWN:
                                    setNonPersonalizedConsent();
                                    break;
                            }
                        }

                        openMainActivity();
                    }
                }).withPersonalizedAdsOption().withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    private void setPersonalizedConsent(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
    }
    private void setNonPersonalizedConsent(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    /**
     * Shows the form rather than hiding it; the boolean tells the caller whether there was a form
     * to show.
     */
    private boolean dismissConsentForm() {
        if (consentForm == null) {
            return false;
        }
        consentForm.show();
        return true;
    }
}
