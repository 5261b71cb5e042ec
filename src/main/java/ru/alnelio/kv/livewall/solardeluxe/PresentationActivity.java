/*
 * Gives the shared wallpaper starter this wallpaper's presentation icon, service class, settings
 * screen and holder view id.
 */
package ru.alnelio.kv.livewall.solardeluxe;

import ru.alnelio.kv.livewall.WallpaperStarter;

public class PresentationActivity extends WallpaperStarter {
    public PresentationActivity() {
        super(
                R.drawable.icon_presentation,
                SolarWallpaperService.class,
                SolarWallpaperSettings.class,
                R.id.holder_solar_hd);
    }
}
