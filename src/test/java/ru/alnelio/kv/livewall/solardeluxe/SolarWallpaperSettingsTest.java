/*
 * Robolectric tests of the SolarWallpaperSettings activity: a list value set in it is stored under
 * SHARED_PREFS_NAME, where the engine tests also write settings; the gyroscope row's title follows
 * the sensors the device reports; and the social rows start activities whose data URIs are built
 * from string resources.
 */
package ru.alnelio.kv.livewall.solardeluxe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SolarWallpaperSettingsTest {

    /**
     * Runs the row's click listener directly and returns the next activity started, which is null
     * if the click started none.
     */
    private static Intent clicked(SolarWallpaperSettings activity, String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Adds the sensors to the device, then opens the settings and reads the gyroscope row. */
    private static CharSequence gyroscopeRow(int... sensorTypes) {
        // Sensors go to the application's SensorManager before the activity is set up, and they
        // are not removed, so later calls in the same test keep the earlier ones.
        Context context = RuntimeEnvironment.getApplication();
        for (int type : sensorTypes) {
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(type));
        }
        SolarWallpaperSettings activity = Robolectric.setupActivity(SolarWallpaperSettings.class);
        return activity.findPreference("gyroscope_status").getTitle();
    }

    @Test
    public void changedSettingLandsWhereTheEngineReadsIt() {
        SolarWallpaperSettings activity = Robolectric.setupActivity(SolarWallpaperSettings.class);

        ((ListPreference) activity.findPreference("planet_type")).setValue("mars");

        assertEquals("mars", activity.getSharedPreferences(SolarWallpaperSettings.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE).getString("planet_type", null));
    }

    @Test
    public void gyroscopeRowNamesWhatTheDeviceHas() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.camera_gyroscope_none), gyroscopeRow());
        assertEquals(context.getString(R.string.camera_gyroscope_accel),
                gyroscopeRow(Sensor.TYPE_ACCELEROMETER));
        // This device also still has the accelerometer from the call above, so the gyroscope name
        // wins when both are present.
        assertEquals(context.getString(R.string.camera_gyroscope_gyro),
                gyroscopeRow(Sensor.TYPE_GYROSCOPE));
    }

    @Test
    public void socialRowsOpenTheirPages() {
        SolarWallpaperSettings activity = Robolectric.setupActivity(SolarWallpaperSettings.class);

        assertEquals(activity.getString(R.string.path_web_site),
                clicked(activity, "social_preference_website").getDataString());
        assertEquals("fb://page/" + activity.getString(R.string.facebook_group),
                clicked(activity, "social_preference_facebook").getDataString());
        // The developer name is URI-encoded before it joins the market search query.
        assertEquals("market://search?q=pub:" + Uri.encode(activity.getString(R.string.developer_name)),
                clicked(activity, "social_preference_apps").getDataString());
    }
}
