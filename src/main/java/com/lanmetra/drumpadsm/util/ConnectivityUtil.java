/*
 * Static helpers for the app's screens: a connectivity check, the rate dialog, directory creation,
 * logging under one tag, and intents that open web pages, the store or a mail composer. Every
 * outside link goes through openUri, which parses the URI and starts a view or send-to activity
 * from any context.
 */
package com.lanmetra.drumpadsm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanmetra.drumpadsm.R;

import java.io.File;

/**
 * Network state, the rate dialog, folders, logging and the outside links of the settings screen.
 */
public class ConnectivityUtil {

    private static final String TAG = "dpg_debug";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; so does a network that exists but
        // is not connected.
        return info != null && info.isConnected();
    }

    /**
     * Only logs the source number; nothing else is done with it.
     */
    public static void onPresetSelected(int source) {
        Log.d(TAG, "preset selected from source " + source);
    }

    /**
     * Rating opens the store page and stores isRated, so the dialog is not shown again.
     */
    public static void showRateDialog(final Activity activity) {
        // The negative button has no callback, so declining only closes the dialog and leaves
        // isRated unset.
        new MaterialDialog.Builder(activity)
                .backgroundColorRes(R.color.colorPrimary)
                .title(R.string.rate_title)
                .titleColorRes(R.color.text_description)
                .content(R.string.rate_message)
                .contentColorRes(R.color.text_description)
                .positiveText(R.string.rate_positive)
                .negativeText(R.string.rate_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The flag is saved with apply, which writes to disk in the background,
                        // before the store page is opened.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isRated", true).apply();
                        openRateUs(activity);
                    }
                })
                .show();
    }

    public static void createDirectory(String path, Context context) {
        File dir = new File(path);
        // An existing directory is left alone; otherwise mkdirs also creates any missing parent
        // folders, and a false result is logged rather than thrown.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logError("cannot create " + path);
        }
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    private static void openUri(Context context, String action, String uri) {
        Intent intent = new Intent(action, Uri.parse(uri));
        // NEW_TASK is required when starting an activity from a context that is not an Activity,
        // such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openMoreApps(Context context) {
        openUri(context, Intent.ACTION_VIEW, "https://play.google.com/store/search?q=drum%20pads&c=apps");
    }

    public static void openContactUs(Context context) {
        // SENDTO with a mailto URI offers only apps that can send mail.
        openUri(context, Intent.ACTION_SENDTO, "mailto:support@app.example");
    }

    public static void openRateUs(Context context) {
        // The store page is chosen by this app's own package name.
        openUri(context, Intent.ACTION_VIEW, STORE_URL + context.getPackageName());
    }

    public static void openPrivacyPolicy(Context context) {
        openUri(context, Intent.ACTION_VIEW, "https://app.example/privacy");
    }

    public static void openVk(Context context) {
        openUri(context, Intent.ACTION_VIEW, "https://vk.com/");
    }

    public static void openFacebook(Context context) {
        openUri(context, Intent.ACTION_VIEW, "https://www.facebook.com/");
    }

    public static void openYoutube(Context context) {
        openUri(context, Intent.ACTION_VIEW, "https://www.youtube.com/");
    }
}
