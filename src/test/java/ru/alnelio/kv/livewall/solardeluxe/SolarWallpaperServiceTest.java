/*
 * Robolectric tests that drive SolarWallpaperService's engines through the calls the wallpaper
 * system makes (creation, surface creation and change, visibility, touches, launcher offsets,
 * destruction) and check what reached the native side by reading an EngineTrace, whose lines are
 * picked by a prefix naming the call and the instance id that create() returns. Engines go through
 * create(), which lists them so tearDown destroys any a test leaves alive, and a test that
 * destroys one itself takes it off the list first. touch() and fling() build synthetic single- or
 * multi-pointer MotionEvents on a shared clock.
 */
package ru.alnelio.kv.livewall.solardeluxe;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.alnelio.kv.livewall.EngineTrace;
import ru.alnelio.kv.livewall.TengineWallpaperService;

@RunWith(RobolectricTestRunner.class)
public class SolarWallpaperServiceTest {
    /**
     * Event clock for touch(): each event advances it 10 ms, so a gesture's events are evenly
     * spaced, and because it is static it keeps growing from test to test.
     */
    private static long eventTime;
    private SolarWallpaperService service;
    /**
     * Engines that tearDown must still destroy; a test that destroys an engine itself removes it
     * first, so onDestroy does not run twice.
     */
    private final List<WallpaperService.Engine> engines = new ArrayList<WallpaperService.Engine>();

    @Before
    public void setUp() {
        service = Robolectric.setupService(SolarWallpaperService.class);
    }

    @After
    public void tearDown() {
        for (WallpaperService.Engine engine : engines) {
            engine.onDestroy();
        }
    }

    /** Creates an engine as the wallpaper system does, and gives its instance id. */
    private int create(WallpaperService.Engine engine, EngineTrace trace) {
        engines.add(engine);
        // onCreate is given the engine's own surface holder, the same one showSurface and the
        // tests later pass on.
        engine.onCreate(engine.getSurfaceHolder());
        return trace.createdInstance();
    }

    private void showSurface(WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        // 480 by 800 is the size the tests expect back in the init line, as "width=480
        // height=800".
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
    }

    @Test
    public void serviceHandsOverAssetsAndMakesEnginesWithTheirOwnIds() {
        EngineTrace trace = new EngineTrace();
        // A second service is set up after the trace exists, so its asset hand-over is seen; the
        // one made in setUp came before any trace.
        Robolectric.setupService(SolarWallpaperService.class);
        assertEquals("assetManager=set", trace.lines("initAssetManager").get(0));

        int first = create(service.onCreateEngine(), trace);
        int second = create(service.onCreateEngine(), trace);
        assertNotEquals(first, second);
    }

    @Test
    public void engineLifeFollowsTheWallpaperSystem() {
        // Settings are written before the engine is made, so the properties pushed on surface
        // creation carry mars and no stars.
        service.getSharedPreferences(SolarWallpaperSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("planet_type", "mars").putBoolean("has_stars", false).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        // The device is given a gyroscope before the engine is made, and the listener awaited
        // below relies on it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        EngineTrace trace = new EngineTrace();
        WallpaperService.Engine engine = service.onCreateEngine();
        int id = create(engine, trace);

        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        assertThat(trace.lines("setProperty id=" + id),
                hasItems("planet_type=mars", "has_stars=false", "global.device.rotation=0"));
        int pushed = trace.lines("setProperty id=" + id).size();
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
        // A surface change is expected to push every property again: if creation pushed, say, 3
        // lines, 6 are there after this call.
        assertEquals(2 * pushed, trace.lines("setProperty id=" + id).size());
        assertThat(trace.lines("init id=" + id), hasItems("width=480 height=800"));

        engine.onVisibilityChanged(true);
        // The repeated true must not start the engine twice, so exactly one start line is
        // expected.
        engine.onVisibilityChanged(true);
        assertEquals(1, trace.lines("start id=" + id).size());
        // The subsystems thread starts the gyroscope, whose readings then reach the engine.
        long end = System.currentTimeMillis() + 5000;
        // Registration happens on another thread, so this waits up to 5 seconds for a listener; if
        // none appears, the event below reaches nobody and the gyroscope check fails.
        while (sensors.getListeners().isEmpty() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
                .setValues(new float[] {0.5f, 0, 0}).build());
        // Readings are expected with two decimals, so 0.5f, 0, 0 shows as 0.50 0.00 0.00.
        assertEquals("0.50 0.00 0.00", trace.lines("setGyroscopeVector id=" + id).get(0));

        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(false);
        assertEquals(1, trace.lines("pause id=" + id).size());
        // Hiding pauses once and also unregisters the gyroscope listener.
        assertTrue(sensors.getListeners().isEmpty());

        engines.remove(engine);
        engine.onDestroy();
        assertEquals(1, trace.lines("destroy id=" + id).size());
    }

    @Test
    public void renderingThreadStepsTheEngineWhileVisible() throws InterruptedException {
        EngineTrace trace = new EngineTrace();
        WallpaperService.Engine engine = service.onCreateEngine();
        int id = create(engine, trace);
        showSurface(engine);
        engine.onVisibilityChanged(true);

        // The renderer inits the engine with the surface size too, from the rendering thread.
        assertEquals(2, trace.await("init id=" + id, 2).size());
        // With swaps paced at 60 Hz, 200 ms of visible rendering gives about 12 frames, well over
        // the 3 required.
        Thread.sleep(200);
        engine.onVisibilityChanged(false);
        // frames is read from the frames= count at the end of the pause line.
        long frames = frames(trace.lines("pause id=" + id).get(0));
        assertTrue("frames: " + frames, frames > 3);

        Thread.sleep(200);
        engines.remove(engine);
        engine.onDestroy();
        // After another 200 ms hidden, the destroy line may show at most one frame more than the
        // pause line, so the loop stopped while hidden, with room for one frame in flight.
        assertTrue(frames(trace.lines("destroy id=" + id).get(0)) <= frames + 1);
        assertEquals(1, trace.lines("deInitializeScreen id=" + id).size());
    }

    /** An event of the given pointers, each given as its id and its x, all at y 300. */
    private static MotionEvent touch(int action, float... pointerIdsAndX) {
        // Values come in id, x pairs, so count is half the length; with 4, 110, 9, 210 that is two
        // pointers, 4 at x 110 and 9 at x 210.
        int count = pointerIdsAndX.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointerIdsAndX[2 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointerIdsAndX[2 * i + 1];
            coords[i].y = 300;
        }
        eventTime += 10;
        // Down time 0, no meta, button, edge, source or flag bits, and precision 1 on both axes.
        return MotionEvent.obtain(0, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * One pointer, id 0, is pressed at fromX, moved to the midpoint and lifted at toX, 10 ms
     * apart; 400 to 100 passes 250.
     */
    private static void fling(WallpaperService.Engine engine, float fromX, float toX) {
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, fromX));
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, (fromX + toX) / 2));
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, toX));
    }

    @Test
    public void touchesReachTheEngineByPointerAndFlingsMoveTheCamera() {
        EngineTrace trace = new EngineTrace();
        WallpaperService.Engine engine = service.onCreateEngine();
        int id = create(engine, trace);

        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 4, 100));
        // Pointer-down with index 1 in the index bits puts pointer 9 down, and the expected lines
        // show it as event 1 with primary 0.
        engine.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 4, 100, 9, 200));
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 4, 110, 9, 210));
        // No index bits means index 0, so pointer 4 goes up here.
        engine.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 4, 110, 9, 210));
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 9, 210));
        // Each pointer of a move gets its own event 2 line, and only the first down is primary.
        assertEquals(Arrays.asList(
                "pointer=4 event=1 x=100.0 y=300.0 primary=1",
                "pointer=9 event=1 x=200.0 y=300.0 primary=0",
                "pointer=4 event=2 x=110.0 y=300.0 primary=0",
                "pointer=9 event=2 x=210.0 y=300.0 primary=0",
                "pointer=4 event=3 x=110.0 y=300.0 primary=0",
                "pointer=9 event=3 x=210.0 y=300.0 primary=0"), trace.lines("touch id=" + id));

        fling(engine, 400, 100);
        // A 300 px right-to-left fling from offset 0 moves the camera to 0.10.
        assertEquals(Arrays.asList("offset=0.10"), trace.lines("moveCamera id=" + id));
    }

    @Test
    public void flingsStayWithinBoundsUntilTheLauncherScrolls() {
        EngineTrace trace = new EngineTrace();
        WallpaperService.Engine engine = service.onCreateEngine();
        int id = create(engine, trace);

        fling(engine, 100, 400);
        // A left-to-right fling at offset 0 would go below the lower bound, so nothing is moved.
        assertTrue(trace.lines("moveCamera id=" + id).isEmpty());
        // Fifteen flings are more than the ten steps of 0.10 from 0 to 1.00, so the last ones meet
        // the upper bound.
        for (int i = 0; i < 15; i++) {
            fling(engine, 400, 100);
        }
        List<String> moves = trace.lines("moveCamera id=" + id);
        assertEquals("offset=1.00", moves.get(moves.size() - 1));
        fling(engine, 400, 100);
        // At 1.00, a further leftward fling adds no line.
        assertEquals(moves.size(), trace.lines("moveCamera id=" + id).size());
        fling(engine, 100, 400);
        // Index moves.size() is the first line after those read above.
        assertEquals("offset=0.90", trace.lines("moveCamera id=" + id).get(moves.size()));

        // The launcher reports offset 0.25, and the next fling's move is expected to end at 0.25
        // rather than step down from 0.90.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        fling(engine, 100, 400);
        moves = trace.lines("moveCamera id=" + id);
        assertEquals("offset=0.25", moves.get(moves.size() - 1));
    }

    @Test
    public void hooksShapeWhatIsPushed() {
        service.getSharedPreferences(SolarWallpaperSettings.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("planet_type", "mars").commit();
        EngineTrace trace = new EngineTrace();
        // An engine built straight from the inner class, with both hooks overridden:
        // planet_type=mars goes out as solar.planet_type=MARS.
        TengineWallpaperService.NativeKvEngine engine = service.new NativeKvEngine(
                service, "test", SolarWallpaperSettings.SHARED_PREFS_NAME) {
            @Override
            protected String convertPropertyName(String propertyName) {
                return "solar." + propertyName;
            }

            @Override
            protected String convertPropertyValue(String propertyName, String propertyValue) {
                return propertyValue.toUpperCase();
            }
        };
        int id = create(engine, trace);

        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertThat(trace.lines("setProperty id=" + id), hasItems("solar.planet_type=MARS"));
        // The orientation line is expected under global.orientation with no solar. prefix, and
        // upper-casing leaves its number unchanged.
        engine.updateOrientation();
        assertThat(trace.lines("setProperty id=" + id), hasItems("global.orientation="
                + service.getResources().getConfiguration().orientation));
    }

    private static long frames(String line) {
        // Takes the text after frames= to the end of the line, so a line ending frames=12 gives
        // 12.
        return Long.parseLong(line.substring(line.indexOf("frames=") + "frames=".length()));
    }
}
