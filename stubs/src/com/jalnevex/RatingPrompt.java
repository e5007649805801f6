/*
 * Plain replacement for the rating-prompt library the app calls (not served here), written for
 * this project from its callers and the resource names in com.jalnevex.res.RatingResources.
 * Each launch is counted and the first one's date kept; once both thresholds are met, or in test
 * mode, it asks the user to rate the app. Its state is kept in SharedPreferences.
 */
package com.jalnevex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnevex.res.RatingResources.BooleanIds;
import com.jalnevex.res.RatingResources.IntegerIds;
import com.jalnevex.res.RatingResources.MiscIds;
import com.jalnevex.res.RatingResources.StringIds;
import com.jalnevex.res.RatingResources.ViewIds;

public final class RatingPrompt {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private RatingPrompt() {
    }

    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("rating_prompt", Context.MODE_PRIVATE);
        Resources res = context.getResources();
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong("first_launch", now);
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putLong("first_launch", firstLaunch).putInt("launches", launches).commit();

        long remindedAt = prefs.getLong("reminded_at", 0);
        boolean due = !prefs.getBoolean("stopped", false)
                && launches >= res.getInteger(IntegerIds.appirator_launches_until_prompt)
                && now - firstLaunch >= res.getInteger(IntegerIds.appirator_days_until_prompt) * DAY
                && now - remindedAt >= res.getInteger(IntegerIds.appirator_days_before_reminding) * DAY;
        if (due || res.getBoolean(BooleanIds.appirator_test_mode)) {
            show(context, prefs);
        }
    }

    private static void show(final Context context, final SharedPreferences prefs) {
        final Dialog dialog = new Dialog(context);
        String appTitle = context.getString(StringIds.appirator_app_title);
        dialog.setTitle(context.getString(StringIds.rate_title, appTitle));
        dialog.setContentView(MiscIds.appirater);
        ((TextView) dialog.findViewById(ViewIds.message)).setText(context.getString(StringIds.rate_message, appTitle));

        Button rate = (Button) dialog.findViewById(ViewIds.rate);
        rate.setText(context.getString(StringIds.rate, appTitle));
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = context.getString(StringIds.appirator_market_url, context.getPackageName());
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                prefs.edit().putBoolean("stopped", true).commit();
                dialog.dismiss();
            }
        });

        Button later = (Button) dialog.findViewById(ViewIds.rateLater);
        later.setText(StringIds.rate_later);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putLong("reminded_at", System.currentTimeMillis()).commit();
                dialog.dismiss();
            }
        });

        Button cancel = (Button) dialog.findViewById(ViewIds.cancel);
        cancel.setText(StringIds.rate_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("stopped", true).commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
