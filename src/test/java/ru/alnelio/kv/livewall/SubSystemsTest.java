/*
 * These tests start SolarWallpaperService under Robolectric, create one engine and take its
 * instance id from the engine trace. They then drive the gyroscope, location and time subsystems
 * through shadow sensor and location managers. What reached the engine is read back as trace lines
 * for that id, either from subsystems started by hand or attached to the engine and run by its
 * visibility. Each test destroys the engine afterwards.
 */
package ru.alnelio.kv.livewall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.alnelio.kv.livewall.gyroscope.GyroscopeSystem;
import ru.alnelio.kv.livewall.location.LocationSystem;
import ru.alnelio.kv.livewall.solardeluxe.SolarWallpaperService;
import ru.alnelio.kv.livewall.time.TimeProvider;

@RunWith(RobolectricTestRunner.class)
public class SubSystemsTest {
    private SolarWallpaperService service;
    private TengineWallpaperService.NativeKvEngine engine;
    private EngineTrace trace;
    private int id;

    @Before
    public void setUp() {
        service = Robolectric.setupService(SolarWallpaperService.class);
        // The trace is marked before the engine is made, so createdInstance finds this engine's
        // create line and not one from an earlier test.
        trace = new EngineTrace();
        engine = (TengineWallpaperService.NativeKvEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        id = trace.createdInstance();
    }

    @After
    public void tearDown() {
        engine.onDestroy();
    }

    /**
     * Sensors are registered so the subsystems find them. The shadow manager is returned for
     * sending events.
     */
    private ShadowSensorManager sensors(int... types) {
        ShadowSensorManager sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        return sensors;
    }

    /**
     * Events go to every registered listener, built with a fresh sensor of the given type.
     */
    private static void send(ShadowSensorManager sensors, int type, float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(new float[] {x, y, z}).build());
    }

    private float[] vector(String call, int index) {
        // The call and id are part of the prefix, and EngineTrace matches the prefix only when a
        // space follows it. For id 1, a "setGyroscopeVector id=12" line is not taken. A line "0.5
        // -0.25 1" becomes {0.5, -0.25, 1}.
        String[] parts = trace.lines(call + " id=" + id).get(index).split(" ");
        float[] vector = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            vector[i] = Float.parseFloat(parts[i]);
        }
        return vector;
    }

    private static void waitFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void gyroscopeReadingsReachTheEngine() {
        ShadowSensorManager sensors = sensors(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GRAVITY, Sensor.TYPE_ORIENTATION);
        // In ALL mode, each of the four sensor types feeds its own engine call.
        GyroscopeSystem gyroscope = new GyroscopeSystem(service, GyroscopeSystem.Mode.ALL);
        gyroscope.start(id);

        send(sensors, Sensor.TYPE_GYROSCOPE, 0.5f, -0.25f, 1);
        send(sensors, Sensor.TYPE_ROTATION_VECTOR, 1, 2, 3);
        send(sensors, Sensor.TYPE_GRAVITY, 0, 0, 9.8f);
        send(sensors, Sensor.TYPE_ORIENTATION, 90, 0, 45);
        assertArrayEquals(new float[] {0.5f, -0.25f, 1}, vector("setGyroscopeVector", 0), 0.01f);
        assertArrayEquals(new float[] {1, 2, 3}, vector("setAngleVector", 0), 0.01f);
        assertArrayEquals(new float[] {0, 0, 9.8f}, vector("setGravityVector", 0), 0.01f);
        assertArrayEquals(new float[] {90, 0, 45}, vector("setOrientationVector", 0), 0.01f);

        gyroscope.finish();
        // finish must unregister the listener.
        assertFalse(sensors.hasListener(gyroscope));
    }

    @Test
    public void accelerometerStandsInForTheGyroscope() {
        ShadowSensorManager sensors = sensors(Sensor.TYPE_ACCELEROMETER);
        // Only an accelerometer exists, so GYRO mode has to derive the gyroscope vector from it.
        new GyroscopeSystem(service, GyroscopeSystem.Mode.GYRO).start(id);

        // A phone lying still turns nothing, batch after batch.
        for (int i = 0; i < 3 * GyroscopeSystem.SMOOTH_STEPS; i++) {
            send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
        }
        for (int batch = 0; batch < 3; batch++) {
            assertArrayEquals(new float[3], vector("setGyroscopeVector", batch), 0.01f);
        }
        // A change sends the averaged difference, axes swapped and scaled by 3.
        for (int i = 0; i < GyroscopeSystem.SMOOTH_STEPS; i++) {
            send(sensors, Sensor.TYPE_ACCELEROMETER, 1, 2, 9.8f);
        }
        // The difference (1, 2, 0) arrives as {6, -3, 0}: y times 3 first, then x times -3.
        assertArrayEquals(new float[] {6, -3, 0}, vector("setGyroscopeVector", 3), 0.01f);
    }

    @Test
    public void hidingBeforeTheSubsystemsThreadRunsLeavesThemStoppedUntilShownAgain() throws Exception {
        ShadowSensorManager sensors = sensors(Sensor.TYPE_GYROSCOPE);
        // This subsystem is attached rather than started, so the engine's visibility starts and
        // stops it.
        engine.attachSubSystem(new GyroscopeSystem(service, GyroscopeSystem.Mode.GYRO));
        final Thread[] logic = new Thread[1];
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch hidden = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // Holds the subsystems thread at its first log line until the engine is hidden.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            // Only the first start is held. The latch is released in finally, so an assertion
            // failure cannot leave the thread stuck.
            @Override
            public void println(String line) {
                if (line.contains("Sub-systems thread starts") && reached.getCount() > 0) {
                    logic[0] = Thread.currentThread();
                    reached.countDown();
                    try {
                        hidden.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        try {
            engine.onVisibilityChanged(true);
            assertTrue(reached.await(5, TimeUnit.SECONDS));
            // The engine is hidden while its subsystems thread is held before it has started
            // anything.
            engine.onVisibilityChanged(false);
        } finally {
            ShadowLog.stream = log;
            hidden.countDown();
        }
        // Once released, that thread must end and leave no sensor listener behind.
        logic[0].join(2000);
        assertFalse(logic[0].isAlive());
        assertTrue(sensors.getListeners().isEmpty());

        engine.onVisibilityChanged(true);
        long end = System.currentTimeMillis() + 5000;
        // Showing the engine again must register a listener within five seconds. The loop yields
        // while it waits.
        while (sensors.getListeners().isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertFalse(sensors.getListeners().isEmpty());
    }

    @Test
    public void locationSendsTheCachedFixThenNetworkUpdates() {
        ShadowLocationManager locations = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location cached = new Location(LocationManager.GPS_PROVIDER);
        cached.setLongitude(37.6);
        cached.setLatitude(55.75);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
        LocationSystem location = new LocationSystem(service);
        engine.attachSubSystem(location);

        engine.onVisibilityChanged(true);
        // Showing the engine sends the cached GPS fix as longitude then latitude, to four
        // decimals.
        assertEquals("37.6000 55.7500", trace.await("setLocation id=" + id).get(0));
        // A start by hand must still leave one network request, at an hour's interval and a
        // hundred kilometres' distance.
        location.start(id);
        List<LocationRequest> requests = locations.getLocationRequests(LocationManager.NETWORK_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(LocationSystem.ONE_HOUR_IN_MILLIS, requests.get(0).getIntervalMillis());
        assertEquals(LocationSystem.ONE_HUNDRED_KILOMETERS, requests.get(0).getMinUpdateDistanceMeters(), 0);

        Location update = new Location(LocationManager.NETWORK_PROVIDER);
        update.setLongitude(30.3);
        update.setLatitude(59.9);
        locations.simulateLocation(update);
        // The simulated network fix becomes the second setLocation line, hence the count of 2 and
        // index 1.
        assertEquals("30.3000 59.9000", trace.await("setLocation id=" + id, 2).get(1));

        engine.onVisibilityChanged(false);
        // Hiding the engine must remove the request.
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void timeReachesTheEngineAtTheModesPace() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone of GMT+9 makes the local hour predictable. The default zone is restored in
        // finally for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            engine.attachSubSystem(new TimeProvider(TimeProvider.Mode.FPS_60));
            engine.onVisibilityChanged(true);
            String utc = trace.await("setTime id=" + id).get(0);
            String local = trace.await("setTimeLocal id=" + id).get(0);
            // The hour sits at characters 11 to 13 of both lines. Example: a UTC hour of 20 must
            // appear as 5 locally, (20 + 9) % 24.
            int utcHour = Integer.parseInt(utc.substring(11, 13));
            assertEquals((utcHour + 9) % 24, Integer.parseInt(local.substring(11, 13)));

            waitFor(200);
            engine.onVisibilityChanged(false);
            int ticks = trace.lines("setTime id=" + id).size();
            // At 60 frames a second, 200 ms would give about 12 ticks. Five leaves room for a slow
            // start.
            assertTrue("ticks: " + ticks, ticks >= 5);
            waitFor(100);
            int stopped = trace.lines("setTime id=" + id).size();
            // One tick may still be in flight when hiding, so one extra line is allowed.
            assertTrue(stopped <= ticks + 1);

            engine.onVisibilityChanged(true);
            waitFor(100);
            assertTrue(trace.lines("setTime id=" + id).size() > stopped);

            // A start for another core while the task runs moves the updates over to it.
            TimeProvider time = new TimeProvider(TimeProvider.Mode.BY_MINUTE);
            // Both starts reuse one provider, and updates must then reach the second id.
            time.start(id);
            time.start(id + 1);
            trace.await("setTime id=" + (id + 1));
            time.finish();
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
