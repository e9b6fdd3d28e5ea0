/*
 * Counts app launches in its own preferences file and, once the count reaches the threshold, shows
 * a dialog offering to rate the app, postpone or decline. appLaunched is meant to run on each
 * launch; rating or declining stops all later prompts, and postponing resets the count.
 */
package com.midavel.android.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.midavel.android.R;

/**
 * Asks the user to rate the app in the market once it has been launched often enough.
 */
public final class Appirater {
    /** Launches counted before the question is asked. */
    static final int LAUNCHES_UNTIL_PROMPT = 10;

    private static final String PREFERENCES_NAME = "appirater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    /**
     * Set by the rate and no buttons; once true, appLaunched returns before counting.
     */
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

    private Appirater() {
    }

    /**
     * Counts this launch and, from the threshold on, shows the question. context must be an
     * Activity, since a dialog is shown on it.
     */
    public static void appLaunched(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // Stored count plus this launch, so a stored 9 becomes 10 and the dialog shows; it is
        // saved before the check.
        final int launchCount = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
        // A threshold test rather than equality, so a dialog closed without a button comes back on
        // the next launch.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(context, preferences);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences preferences) {
        final CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rateApp, appName))
                .setMessage(context.getString(R.string.rateAppMessage, appName))
                .setPositiveButton(context.getString(R.string.rateApp, appName), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the market opens, so prompts stop even when no app handles
                        // the intent.
                        preferences.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.rateAppLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Back to zero, so the question returns only after ten more launches.
                        preferences.edit().putInt(KEY_LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rateAppNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
