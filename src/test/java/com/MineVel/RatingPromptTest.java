/*
 * Tests when the rating prompt appears on opening the Convert screen. Launch history is written
 * straight into the "rating_prompt" preferences, and shown dialogs are counted before and after
 * each open. The prompt needs both enough launches and enough days since the first launch. Rate
 * and Cancel stop it for good, while Later postpones it two days through reminded_at. openConvert
 * launches the activity the first time and reopens Convert after that, and each open counts as
 * another launch.
 */
package com.MineVel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.jalnevex.res.RatingResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long MIN = 60 * 1000;
    private MainActivity activity;

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("rating_prompt", Context.MODE_PRIVATE);
    }

    private void history(long firstLaunchAgo, int launches) {
        // first_launch is stored as now minus the given age. commit writes synchronously, so the
        // next open sees these values.
        prefs().edit().putLong("first_launch", System.currentTimeMillis() - firstLaunchAgo).putInt("launches", launches).commit();
    }

    /** Opens the Convert screen (launching the app the first time); returns the prompt it showed, or null. */
    private Dialog openConvert() {
        int shown = ShadowDialog.getShownDialogs().size();
        if (activity == null) activity = AppHost.launchMain();
        else AppHost.open(activity, R.id.convert);
        // An open may show at most one new dialog; a larger jump would mean prompts stacking up.
        assertTrue(ShadowDialog.getShownDialogs().size() <= shown + 1);
        return ShadowDialog.getShownDialogs().size() == shown ? null : ShadowDialog.getLatestDialog();
    }

    private void press(Dialog prompt, int button) {
        prompt.findViewById(button).performClick();
        AppHost.idle();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void promptWaitsForFiveLaunchesAndThreeDays() {
        // With 3 launches stored, the first open makes 4 and shows nothing. The second makes 5,
        // and ten days have passed, so it prompts.
        history(10 * DAY, 3);
        assertNull(openConvert());
        Dialog prompt = openConvert();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(R.id.message)).getText().toString().contains("Web to PDF Converter"));
        prompt.dismiss();

        // Launches are plentiful, so only age decides: one minute short of three days shows
        // nothing, and one minute past shows the prompt.
        history(3 * DAY - MIN, 20);
        assertNull(openConvert());
        history(3 * DAY + MIN, 20);
        assertTrue(openConvert().isShowing());
    }

    @Test
    public void rateOpensTheMarketAndStopsPrompts() {
        // 4 days and 9 launches already meet both thresholds, so the first open prompts.
        history(4 * DAY, 9);
        press(openConvert(), R.id.rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.MineVel", market.getDataString());
        // The thresholds are still met, yet Rate has ended prompting.
        assertNull(openConvert());
    }

    @Test
    public void laterWaitsTwoDays() {
        history(4 * DAY, 9);
        press(openConvert(), R.id.rateLater);
        assertNull(openConvert());
        // The reminder was one minute less than two days ago, so the prompt still waits.
        prefs().edit().putLong("reminded_at", System.currentTimeMillis() - 2 * DAY + MIN).commit();
        assertNull(openConvert());
        prefs().edit().putLong("reminded_at", System.currentTimeMillis() - 2 * DAY - MIN).commit();
        assertTrue(openConvert().isShowing());
    }

    @Test
    public void cancelStopsPrompts() {
        history(4 * DAY, 9);
        press(openConvert(), R.id.cancel);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Even far past both thresholds, a cancelled prompt never comes back.
        history(30 * DAY, 50);
        assertNull(openConvert());
    }

    @Test
    public void ratingResourcesMatchR() {
        // The two arrays list matching ids in the same order; the index in the failure message
        // names the pair that differs.
        int[] ids = {RatingResources.StringIds.appirator_app_title, RatingResources.StringIds.appirator_market_url,
                RatingResources.StringIds.rate_title, RatingResources.StringIds.rate_message, RatingResources.StringIds.rate,
                RatingResources.StringIds.rate_cancel, RatingResources.StringIds.rate_later,
                RatingResources.IntegerIds.appirator_days_before_reminding, RatingResources.IntegerIds.appirator_days_until_prompt,
                RatingResources.IntegerIds.appirator_launches_until_prompt, RatingResources.BooleanIds.appirator_test_mode,
                RatingResources.ViewIds.message, RatingResources.ViewIds.rate, RatingResources.ViewIds.rateLater,
                RatingResources.ViewIds.cancel, RatingResources.MiscIds.appirater};
        int[] r = {R.string.appirator_app_title, R.string.appirator_market_url, R.string.rate_title, R.string.rate_message,
                R.string.rate, R.string.rate_cancel, R.string.rate_later, R.integer.appirator_days_before_reminding,
                R.integer.appirator_days_until_prompt, R.integer.appirator_launches_until_prompt, R.bool.appirator_test_mode,
                R.id.message, R.id.rate, R.id.rateLater, R.id.cancel, R.layout.appirater};
        for (int i = 0; i < ids.length; i++) assertEquals("#" + i, r[i], ids[i]);
    }
}
