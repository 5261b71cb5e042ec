/*
 * Supplies the device's longitude and latitude to the native engine for one core id. start seeds
 * the engine with the first cached fix found among the enabled providers, then subscribes a
 * listener to the network provider for infrequent updates. Each update is forwarded to
 * TimeLocationJniLib.setLocation, and finish cancels the subscription. A lock-guarded flag makes a
 * repeated start or finish a no-op, and a missing location service makes both do nothing.
 */
package ru.alnelio.kv.livewall.location;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ru.alnelio.kv.livewall.SubSystem;
import ru.alnelio.kv.livewall.TimeLocationJniLib;

public class LocationSystem  implements SubSystem {
    /**
     * Minimum distance in meters between updates requested from the network provider.
     */
    public static final int ONE_HUNDRED_KILOMETERS = 100*1000;
    /**
     * Minimum time in milliseconds between those updates.
     */
    public static final int ONE_HOUR_IN_MILLIS = 60*60*1000;

    private ReentrantLock lock = new ReentrantLock();
    private LocationManager manager;
    private Location currentLocation;
    private AdvancedLocationListener repeatedListener;
    /**
     * True between a start that subscribed and the next finish, so the listener is never
     * registered twice.
     */
    private boolean locationHandlersActive = false;
    private int coreId;

    public LocationSystem(ContextWrapper activity) {
            // When the service is absent, manager and the listener stay null, and start and finish
            // return at once.
            if (activity.getSystemService(Context.LOCATION_SERVICE) != null) {
                manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                repeatedListener = new AdvancedLocationListener(false);
            }
    }

    @Override
    public void start(int coreId) {
        lock.lock();
        // coreId is updated even when start returns early below, so the listener uses the newest
        // id for later updates.
        this.coreId = coreId;
        try {
                if (manager == null || locationHandlersActive) {
                    return;
                }

                Log.d("tengine_LocationSystem", "Starting location sub-system");

                // Only enabled providers are asked. The loop stops at the first cached fix so the
                // engine has a position before any fresh update; if none has one, nothing is sent
                // until the listener fires.
                List<String> providers = manager.getProviders(true);

                currentLocation = null;
                for (String provider : providers) {
                    currentLocation = manager.getLastKnownLocation(provider);
                    if (currentLocation != null) {
                        Log.d("tengine_LocationSystem", "cached coordinates: " + currentLocation.getLongitude() + " : " + currentLocation.getLatitude());

                        TimeLocationJniLib.setLocation(coreId, currentLocation.getLongitude(), currentLocation.getLatitude());
                        break;
                    }
                }

                // Requested fixes come at most once an hour and after 100 km of movement. The
                // listener was built with updatesOnce false, so it keeps receiving them.
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ONE_HOUR_IN_MILLIS, ONE_HUNDRED_KILOMETERS, repeatedListener);
                locationHandlersActive = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void finish() {
        lock.lock();

        try {
                if (manager == null || !locationHandlersActive) {
                    return;
                }

                Log.d("tengine_LocationSystem", "Finishing location sub-system");
                manager.removeUpdates(repeatedListener);
                locationHandlersActive = false;
        } finally {
            lock.unlock();
        }
    }

    private class AdvancedLocationListener implements LocationListener {
        /**
         * When true, the listener unregisters itself after its first fix.
         */
        private boolean updatesOnce;

        private AdvancedLocationListener(boolean updatesOnce) {
            this.updatesOnce = updatesOnce;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Runs outside the lock and reads coreId from the enclosing LocationSystem at delivery
            // time.
            currentLocation = location;
            TimeLocationJniLib.setLocation(coreId, location.getLongitude(), location.getLatitude());
            Log.d("tengine_LocationSystem", "coordinates: " + location.getLongitude() + " : " + location.getLatitude());
            if (updatesOnce) {
                manager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
