/*
 * Test helpers that prepare the Robolectric application the way the app expects and drive the
 * paused main looper. prepare grants the storage permissions, gives the package a fixed signature
 * and registers free space on external storage. launchMain always calls prepare before building
 * MainActivity, so tests that change the storage stats must do so after launching.
 */
package com.MineVel;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part of a start (as in start/Start.java), and small waits for the tests. */
public final class AppHost {
    private AppHost() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Fixed certificate bytes replace whatever signature the package has, so anything the app
        // derives from its signature comes out the same on every run.
        info.signatures = new Signature[]{new Signature("3082016a30820113a003020102020456e8a1f4")};
        // 4 GB on the storage the PDFs are saved to
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    public static MainActivity launchMain() {
        prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Selects a drawer item and idles so the fragment transaction commits, then returns whatever
     * fragment fills R.id.main. Because the cast is unchecked, a wrong type only fails where the
     * caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(MainActivity activity, int itemId) {
        activity.selectItem(itemId, null);
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 seconds. Background threads post their results to the
        // paused main looper, so idle must run between checks for those results to arrive. The
        // final idle and assert fail the test on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
