/*
 * These tests open the presentation screen under Robolectric. They check its preview and which
 * controls show. Each click's effect is read as the next activity the shadow recorded. A subclass
 * supplying a full version shows the buy control that the plain screen hides.
 */
package ru.alnelio.kv.livewall.solardeluxe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import ru.alnelio.kv.livewall.WallpaperStarter;

@RunWith(RobolectricTestRunner.class)
public class PresentationActivityTest {

    /** A launcher that offers a full version, as a wallpaper built on WallpaperStarter may. */
    public static class FullVersionActivity extends WallpaperStarter {
        /**
         * The last argument names the package that the buy button's store page opens, as the promo
         * test checks.
         */
        public FullVersionActivity() {
            super(R.drawable.icon_presentation, SolarWallpaperService.class,
                    SolarWallpaperSettings.class, R.id.holder_solar_hd,
                    R.string.path_app_solar_system_hd_deluxe);
        }
    }

    /**
     * This returns the intent the click started, or null if none was recorded.
     */
    private static Intent clicked(WallpaperStarter activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensMainScreen() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);

        ImageView preview = activity.findViewById(R.id.image_wallpaper_background);
        assertEquals(R.drawable.icon_presentation, shadowOf(preview.getDrawable()).getCreatedFromResId());
        // The plain screen hides both the full-version holder and the buy control.
        assertEquals(View.GONE, activity.findViewById(R.id.holder_solar_hd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buy_full_version).getVisibility());
        for (int button : new int[] {R.id.button_start_wallpaper, R.id.button_start_settings,
                R.id.button_earth_hd_free, R.id.button_galaxies_hd_paid, R.id.button_snow_hd_free,
                R.id.button_void, R.id.button_zombie, R.id.button_fiery, R.id.visit_facebook,
                R.id.visit_web}) {
            assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
        }
    }

    @Test
    public void setWallpaperOpensThisWallpaper() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);

        Intent intent = clicked(activity, R.id.button_start_wallpaper);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The intent must name this wallpaper's service as the live wallpaper to set.
        assertEquals(new ComponentName(activity, SolarWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void setWallpaperOpensTheChooserUpToSdk15() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed through reflection for this test only. It is restored in finally
        // because every later test reads the same static field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
                    clicked(activity, R.id.button_start_wallpaper).getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void settingsButtonOpensSettings() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);

        assertEquals(new ComponentName(activity, SolarWallpaperSettings.class),
                clicked(activity, R.id.button_start_settings).getComponent());
    }

    @Test
    public void promoAndBuyButtonsOpenStorePages() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);
        // Promo buttons open the store app's details page for the package their string resource
        // holds.
        Intent intent = clicked(activity, R.id.button_earth_hd_paid);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + activity.getString(R.string.path_app_earth_hd_deluxe),
                intent.getDataString());

        FullVersionActivity full = Robolectric.setupActivity(FullVersionActivity.class);
        // The full-version launcher shows the buy control, and its button opens that version's
        // store page.
        assertEquals(View.VISIBLE, full.findViewById(R.id.buy_full_version).getVisibility());
        assertEquals("market://details?id=" + full.getString(R.string.path_app_solar_system_hd_deluxe),
                clicked(full, R.id.button_buy_full_version).getDataString());
    }

    @Test
    public void storePageFallsBackToTheWebWithoutAStoreApp() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The only activity offered is a browser taking ACTION_VIEW on http. Activity checking
        // makes startActivity throw when nothing resolves an intent.
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packageManager.addIntentFilterForActivity(browser, web);
        shadowOf(activity.getApplication()).checkActivities(true);

        // The store URI finds no activity, so the web page of the same package is started instead.
        assertEquals(activity.getString(R.string.path_google_play) + "details?id="
                        + activity.getString(R.string.path_app_zombiecity),
                clicked(activity, R.id.button_zombie).getDataString());
    }

    @Test
    public void facebookAndWebButtonsOpenTheirPages() {
        PresentationActivity activity = Robolectric.setupActivity(PresentationActivity.class);

        // The Facebook button opens the group page through the fb scheme; the web button opens the
        // site's address as it stands.
        assertEquals("fb://page/" + activity.getString(R.string.facebook_group),
                clicked(activity, R.id.visit_facebook).getDataString());
        assertEquals(activity.getString(R.string.path_web_site),
                clicked(activity, R.id.visit_web).getDataString());
    }
}
