/*
 * Entry screen for one wallpaper: a subclass passes the preview image, wallpaper service class,
 * settings activity, a view to hide and optionally a full-version resource through the protected
 * constructors. onCreate builds a shared layout and wires each button to open the wallpaper
 * picker, the settings screen, a store page or a web page. Launching opens a direct preview of the
 * given wallpaper on newer API levels and the generic live wallpaper chooser on older ones.
 */
package ru.alnelio.kv.livewall;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ru.alnelio.kv.livewall.base.R;
import ru.alnelio.kv.livewall.social.FindOnWeb;
import ru.alnelio.kv.livewall.social.GetAppFromPlay;

public class WallpaperStarter extends Activity {
    private int wallpaperImageResource;
    private Class<?> wallpaperClass;
    private Class<?> wallpaperSettingsClass;
    private int hideGroupId;
    /**
     * Zero means there is no full version to offer and hides the buy section.
     */
    private int fullWallpaperPackageResource;

    /**
     * Delegates with a zero full-version resource, so this form never shows the buy button.
     */
    protected WallpaperStarter(
            int wallpaperImageResource,
            Class<?> wallpaperClass,
            Class<?> wallpaperSettingsClass,
            int hideGroupId
    ) {
        this(wallpaperImageResource, wallpaperClass, wallpaperSettingsClass, hideGroupId, 0);
    }

    /**
     * Only stores the arguments for onCreate; a subclass's no-argument constructor must call one
     * of these, since the framework instantiates activities without arguments.
     */
    protected WallpaperStarter(
            int wallpaperImageResource,
            Class<?> wallpaperClass,
            Class<?> wallpaperSettingsClass,
            int hideGroupId,
            int fullWallpaperPackageResource
    ) {
        this.wallpaperImageResource = wallpaperImageResource;
        this.wallpaperClass = wallpaperClass;
        this.wallpaperSettingsClass = wallpaperSettingsClass;
        this.hideGroupId = hideGroupId;
        this.fullWallpaperPackageResource = fullWallpaperPackageResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every id used below, including hideGroupId, must exist in this layout, or setting its
        // listener or visibility throws.
        setContentView(R.layout.scr_main);
        ImageView titleImage = this.findViewById(R.id.image_wallpaper_background);
        titleImage.setImageResource(wallpaperImageResource);
        findViewById(R.id.button_start_wallpaper).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnWallpaperLaunch();
                    }
                }
        );
        findViewById(R.id.button_start_settings).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnWallpaperSettings();
                    }
                }
        );

        // A nonzero resource wires the buy button to its store page; zero hides the whole
        // buy_full_version container, not just the button.
        if (fullWallpaperPackageResource != 0) {
            findViewById(R.id.button_buy_full_version).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetAppFromPlay.openApp(WallpaperStarter.this, fullWallpaperPackageResource);
                        }
                    }
            );
        } else {
            findViewById(R.id.buy_full_version).setVisibility(View.GONE);
        }

        // The buttons that follow each open a fixed store page named by a string resource, through
        // GetAppFromPlay.openApp with this activity as context.
        findViewById(R.id.button_void).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_into_the_void);
                    }
                }
        );

        findViewById(R.id.button_zombie).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_zombiecity);
                    }
                }
        );

        // The long suffix is required because the cutoff in epoch milliseconds does not fit in an
        // int; before that moment the icon is swapped for a sale drawable, after it the layout's
        // own icon stays.
        if (System.currentTimeMillis() < 1414972800000l) {
            ImageView zombieIcon = findViewById(R.id.zombie_icon);
            zombieIcon.setImageResource(R.drawable.backpres_zombie_sale);
        }

        findViewById(R.id.button_fiery).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_fiery_truck);
                    }
                }
        );

        findViewById(R.id.button_earth_hd_free).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_earth_hd);
                    }
                }
        );

        // Free and paid entries come in pairs, each with its own string resource.
        findViewById(R.id.button_earth_hd_paid).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_earth_hd_deluxe);
                    }
                }
        );

        findViewById(R.id.button_solar_hd_free).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_solar_system_hd);
                    }
                }
        );

        findViewById(R.id.button_solar_hd_paid).setOnClickListener(
                new View.OnClickListener() {
                    @Override

                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_solar_system_hd_deluxe);
                    }
                }
        );

        findViewById(R.id.button_galaxies_hd_free).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_galaxies_hd);
                    }
                }
        );

        findViewById(R.id.button_galaxies_hd_paid).setOnClickListener(
                new View.OnClickListener() {
                    @Override

                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_galaxies_hd_deluxe);
                    }
                }
        );

        findViewById(R.id.button_snow_hd_free).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_snow_hd);
                    }
                }
        );

        findViewById(R.id.button_snow_hd_paid).setOnClickListener(
                new View.OnClickListener() {
                    @Override

                    public void onClick(View view) {
                        GetAppFromPlay.openApp(WallpaperStarter.this, R.string.path_app_snow_hd_deluxe);
                    }
                }
        );

        // The last two buttons open a social group page and the web site through FindOnWeb, again
        // from string resources.
        findViewById(R.id.visit_facebook).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FindOnWeb.openFacebook(WallpaperStarter.this, R.string.facebook_group);
                    }
                }
        );

        findViewById(R.id.visit_web).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FindOnWeb.openWeb(WallpaperStarter.this, R.string.path_web_site);
                    }
                }
        );

        // Hides whatever view the subclass named; it runs after all listeners are set, so a hidden
        // button keeps its listener but cannot be tapped.
        findViewById(hideGroupId).setVisibility(View.GONE);
    }

    /**
     * Opens the subclass's settings activity as an explicit intent.
     */
    void OnWallpaperSettings() {
        startActivity(new Intent(this, wallpaperSettingsClass));
    }

    /**
     * Asks the system to show the live wallpaper picker, preferring a direct preview of
     * wallpaperClass.
     */
    void OnWallpaperLaunch() {

        Intent intent = new Intent();
        // ACTION_CHANGE_LIVE_WALLPAPER exists from API 16, so SDK 16 and above open this wallpaper
        // directly, while 15 and below fall back to the general chooser where the user must find
        // it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            // The component is built from the class's package and canonical name; for a top-level
            // service class the canonical name is its fully qualified name.
            String packageName = wallpaperClass.getPackage().getName();
            String className = wallpaperClass.getCanonicalName();
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(
                    packageName,
                    className
            ));
        } else {
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivityForResult(intent, 0);
    }
}
