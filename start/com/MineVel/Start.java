/*
 * Runs the app's first screens headlessly and prints what a user would see. main hands the
 * optional link to Launch through a system property and runs Launch as a JUnit test. Launch
 * prepares the simulated device, then builds ConsentActivity, answers the consent dialog, and
 * follows the intent ConsentActivity started into MainActivity. The order matters: the device
 * setup must come before any activity is built, and the consent click must come before the started
 * intent is read.
 */
package com.MineVel;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its Android host does, here under Robolectric: the host's part only (it
 * grants the storage permissions a user would grant, signs the installed package and gives the
 * storage a size), then launches ConsentActivity with the launcher's intent, or with an
 * ACTION_SEND intent carrying the link given as the first argument. The first offered consent
 * option is chosen where the consent form asks, and what MainActivity then shows is printed.
 */
public class Start {
    public static void main(String[] args) {
        // Robolectric loads Launch anew in its own class loader: the link goes through a property.
        System.setProperty("start.link", args.length > 0 ? args[0] : "");
        // JUnitCore runs the @Test method of Launch, and RobolectricTestRunner supplies the
        // simulated Android of the @Config sdk.
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Any exception thrown in launch becomes a failure, so its trace is printed and the exit
        // status is 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Launch {
        @Test
        public void launch() {
            Application app = RuntimeEnvironment.getApplication();
            // These three steps run before buildActivity, so that they are already in place when
            // setup() drives the activity lifecycle.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The shadow package manager's own PackageInfo is edited here, so later package
            // lookups by the app see the signature set below.
            PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            info.signatures = new Signature[]{new Signature("3082016a30820113a003020102020456e8a1f4")};
            // The arguments are total, free and available block counts, all 1000000, so the
            // storage reports as entirely free.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);

            String link = System.getProperty("start.link", "");
            // With no argument the link is "", which chooses the launcher intent; any other value
            // is sent as shared plain text.
            Intent intent = link.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
            // The latest dialog may be null, or already dismissed, so the click only happens when
            // a dialog is still showing.
            AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (form != null && form.isShowing()) {
                System.out.println("Consent form: " + form.getListView().getAdapter().getItem(0) + " chosen");
                // This runs the dialog's item listener as a tap on the first entry would, before
                // the next started activity is read.
                shadowOf(form).clickOnItem(0);
            }
            Intent next = shadowOf(consent).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // This drains the tasks posted to the main looper during startup, so the views read
            // below show their settled state.
            ShadowLooper.idleMainLooper();

            System.out.println("Toolbar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
            Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                // Titles are joined with " | " and a checked item gets " (checked)", e.g. "A
                // (checked) | B".
                items.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? " (checked)" : "");
            }
            System.out.println("Drawer: " + items);
            Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.main);
            // If nothing is attached to R.id.main, screen is null and this line throws, which ends
            // the run with status 1.
            System.out.println("Screen in R.id.main: " + screen.getClass().getSimpleName());
            System.out.println("URL field: " + ((EditText) main.findViewById(R.id.editUrlConvert)).getText());
        }
    }
}
