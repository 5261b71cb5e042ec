/*
 * Shows the wallpaper's preference screen, stored in the same named preferences file that the
 * wallpaper engine is given. It connects the social entries to click handlers for the website, the
 * Facebook page and the developer's apps. A status entry reports which motion source the device
 * offers. The activity registers itself as a change listener when it is created and unregisters
 * when it is destroyed. Its change callback does nothing.
 */
package ru.alnelio.kv.livewall.solardeluxe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import ru.alnelio.kv.livewall.gyroscope.GyroscopeSystem;
import ru.alnelio.kv.livewall.social.FindOnWeb;
import ru.alnelio.kv.livewall.social.GetAppFromPlay;

public class SolarWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String SHARED_PREFS_NAME = "settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name must be set before addPreferencesFromResource. That way the screen reads and
        // writes the "settings" file that is passed to the wallpaper engine, not the default
        // preferences file.
        getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.wallpaper_settings);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        FindOnWeb.wrap(findPreference("social_preference_website"), R.string.path_web_site);
        FindOnWeb.wrapFacebook(findPreference("social_preference_facebook"), R.string.facebook_group);

        GetAppFromPlay.wrapDeveloper(findPreference("social_preference_apps"), R.string.developer_name);

        Preference gyroStatus = findPreference("gyroscope_status");
        // The title and summary depend on the detected sensor. A status outside these three cases
        // leaves the entry as the XML defines it.
        switch(GyroscopeSystem.getSensorStatus(this)) {
        case NONE:
            gyroStatus.setTitle(R.string.camera_gyroscope_none);
            gyroStatus.setSummary(R.string.camera_gyroscope_none_description);
            break;
        case GYROSCOPE:
            gyroStatus.setTitle(R.string.camera_gyroscope_gyro);
            gyroStatus.setSummary(R.string.camera_gyroscope_gyro_description);
            break;
        case ACCEL_EMULATED:
            gyroStatus.setTitle(R.string.camera_gyroscope_accel);
            gyroStatus.setSummary(R.string.camera_gyroscope_accel_description);
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate, so the destroyed activity is no longer
        // notified of preference changes.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
