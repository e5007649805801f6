/*
 * Tests the start-up path: on first launch ConsentActivity shows an ad-consent form, stores the
 * choice and forwards the launching intent to MainActivity. start builds ConsentActivity from an
 * intent, then answers the form, or checks it is absent when option is negative, and returns the
 * intent it started. main then builds MainActivity from that intent. Other tests check that
 * consent status shapes ad requests and that the settings screen reopens the form. They also check
 * that storage permissions are asked read first, then write, and that any refusal closes the
 * activity.
 */
package com.MineVel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.MineVel.browse.ConvertFragment;
import com.MineVel.browse.HtmlEditorFragment;
import com.MineVel.browse.SettingsFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts ConsentActivity as the host does; picks the form's option (if it shows) and returns the next intent. */
    private Intent start(Intent intent, int option) {
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        // Returns the latest alert dialog shown so far in the test, not only in this call. That is
        // why nextLaunchSkipsTheForm resets it before its second start.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        if (option >= 0) {
            assertTrue(form.isShowing());
            assertEquals("Non-personalized ads", form.getListView().getAdapter().getItem(1));
            shadowOf(form).clickOnItem(option);
        } else {
            assertNull(form);
        }
        // ConsentActivity finishes in both branches, whether or not the form was shown.
        assertTrue(consent.isFinishing());
        Intent next = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private MainActivity main(Intent next) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.idle();
        return main;
    }

    private ConsentStatus status() {
        return ConsentInformation.getInstance(app).getConsentStatus();
    }

    @Test
    public void launcherStartShowsConvertScreenAndStoresChoice() {
        AppHost.prepare();
        MainActivity main = main(start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof ConvertFragment);
        // Item 0 of the drawer is the Convert entry, checked because Convert is the start screen.
        assertTrue(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().getItem(0).isChecked());
        assertEquals("URL(S) to PDF", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // ConsentFlag records that the form has been answered, which lets the next launch skip it.
        assertTrue(app.getSharedPreferences("adConsent", Context.MODE_PRIVATE).getBoolean("ConsentFlag", false));
        assertEquals(ConsentStatus.PERSONALIZED, status());
    }

    @Test
    public void nextLaunchSkipsTheForm() {
        AppHost.prepare();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        start(launcher, 1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, status());
        ShadowAlertDialog.reset();
        // A negative option asserts that no form appears, and the stored status stays unchanged.
        start(launcher, -1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, status());
    }

    @Test
    public void sharedLinkFillsUrlField() {
        AppHost.prepare();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://x.example/a b");
        MainActivity main = main(start(send, 0));
        // The leading word is dropped and the space inside the link is removed, joining its last
        // two parts.
        assertEquals("https://x.example/ab", ((EditText) main.findViewById(R.id.editUrlConvert)).getText().toString());
    }

    @Test
    public void nonPersonalizedRequestsCarryNpa() {
        // Each status gets a fresh MainActivity, so both the banner and interstitial requests are
        // rebuilt under it.
        for (ConsentStatus s : new ConsentStatus[]{ConsentStatus.NON_PERSONALIZED, ConsentStatus.PERSONALIZED}) {
            ConsentInformation.getInstance(app).setConsentStatus(s);
            MainActivity main = AppHost.launchMain();
            HtmlEditorFragment html = AppHost.open(main, R.id.html);
            AdRequest banner = ((AdView) main.findViewById(R.id.adView)).getLastRequest();
            // The interstitial is read from the fragment's private interstitialAd field by
            // reflection.
            AdRequest inter = ((InterstitialAd) ReflectionHelpers.getField(html, "interstitialAd")).getLastRequest();
            for (AdRequest r : new AdRequest[]{banner, inter}) {
                if (s == ConsentStatus.NON_PERSONALIZED) {
                    // Non-personalized requests carry npa set to "1" in the AdMob network extras;
                    // personalized ones carry no AdMob extras bundle at all.
                    assertEquals("1", r.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
                } else {
                    assertNull(r.getNetworkExtrasBundle(AdMobAdapter.class));
                }
            }
        }
    }

    @Test
    public void settingsVersionTextOpensFormAndStoresChoice() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        SettingsFragment settings = AppHost.open(AppHost.launchMain(), R.id.settings);
        ((TextView) settings.getView().findViewById(R.id.text_version)).performClick();
        // Item 1 changes the stored status straight away, without restarting the app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, status());
    }

    /** Answers the activity's last permission request the way the host does. */
    private static void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Builds the result intent that Activity expects: the asked permission names plus one
        // result. The single result fits only one-permission requests, which lastAsked enforces.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // dispatchRequestPermissionsResult is not public, so it is called through reflection with
        // explicit parameter types.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    private static String lastAsked(MainActivity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(1, asked.length);
        return asked[0];
    }

    @Test
    public void permissionsReadThenWriteAndRefusalCloses() {
        AppHost.prepare();
        // Both are denied, so the first request is for read only.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, lastAsked(main));
        // Read is also granted in the shadow app, so any later permission check matches the
        // granted answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastAsked(main));
        answer(main, PackageManager.PERMISSION_DENIED);
        assertTrue(main.isFinishing());

        // Write is still denied from above; read is denied again, so refusing read alone must
        // close the activity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity readRefused = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(readRefused, PackageManager.PERMISSION_DENIED);
        assertTrue(readRefused.isFinishing());

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grant comes after the activity has asked for read, so read stays the last request:
        // no write request follows once both are granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(granted, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, lastAsked(granted));
        assertFalse(granted.isFinishing());
    }
}
