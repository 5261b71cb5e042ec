package ru.alnelio.kv.livewall.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import ru.alnelio.kv.livewall.base.R;

/**
 * Helpers that open a store page with an ACTION_VIEW intent, the store app first and the store's
 * web page when no app takes it, either at once or when a preference is clicked.
 */
public class GetAppFromPlay {
    public static final String MARKET_DETAILS = "market://details?id=";
    public static final String MARKET_DEVELOPER = "market://search?q=pub:";
    public static final String WEB_DETAILS = "details?id=";
    public static final String WEB_DEVELOPER = "developer?id=";

    /**
     * Opens the store page of the app whose package name the string resource holds.
     */
    public static void openApp(Context context, int value) {
        String packageName = context.getString(value);
        open(context, MARKET_DETAILS + packageName,
                context.getString(R.string.path_google_play) + WEB_DETAILS + packageName);
    }

    /**
     * The developer's name is read and encoded once here, so the click listener keeps it from
     * wrap time.
     */
    public static void wrapDeveloper(Preference preference, int value) {
        final String developer = Uri.encode(preference.getContext().getString(value));

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context context = preference.getContext();
                open(context, MARKET_DEVELOPER + developer,
                        context.getString(R.string.path_google_play) + WEB_DEVELOPER + developer);
                return true;
            }
        });
    }

    // Tries the store app first and falls back to the browser
    private static void open(Context context, String storeUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (Exception e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
        }
    }
}
