/*
 * Runs the live wallpaper through a native-backed engine. The native library loads once, when the
 * class is first initialized, which is before any engine can be created. Each engine gets the name
 * of the settings preferences file and a gyroscope subsystem in GYRO mode.
 */
package ru.alnelio.kv.livewall.solardeluxe;

import android.service.wallpaper.WallpaperService;
import android.util.Log;

import ru.alnelio.kv.livewall.TengineWallpaperService;
import ru.alnelio.kv.livewall.gyroscope.GyroscopeSystem;

public class SolarWallpaperService extends TengineWallpaperService {

    static {
        Log.d(TAG, "Loading libs");
        System.loadLibrary("wallpaper-tengine-ndk");
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        Log.d(TAG, "!-> onCreateEngine");
        return new SolarWallpaperEngine();
    }

    private class SolarWallpaperEngine extends TengineWallpaperService.NativeKvEngine {
        public SolarWallpaperEngine() {
            super(SolarWallpaperService.this, TAG, SolarWallpaperSettings.SHARED_PREFS_NAME);
            // The subsystem is attached in the constructor, so it is in place as soon as the
            // engine exists.
            attachSubSystem(new GyroscopeSystem(
                    SolarWallpaperService.this,
                    GyroscopeSystem.Mode.GYRO));
        }
    }

}
