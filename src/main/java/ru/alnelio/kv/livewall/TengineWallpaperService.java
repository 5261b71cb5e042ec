/*
 * Runs a live wallpaper whose drawing, state and input handling live in native code reached
 * through GlToJniLib, with each engine keyed by its own instance id. A NativeKvEngine installs its
 * own EGL context factory, config chooser and a renderer that forwards surface size and per-frame
 * steps, pushes all shared preferences plus display rotation to native as string properties, and
 * relays touches, flings and launcher offsets as camera moves. Visibility drives the lifecycle:
 * becoming visible while stopped starts the native instance and a thread hosting the attached
 * subsystems, hiding finishes them and pauses native, and destroy tears both down.
 */
package ru.alnelio.kv.livewall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TengineWallpaperService extends GLWallpaperService {

    private static AssetManager assetManager;
    public static final String TAG = "tengine";

    public static  final String PROPERTY_DEVICE_ROTATION = "global.device.rotation";
    public static final String PROPERTY_GLOBAL_ORIENTATION = "global.orientation";

    public static final float MIN_OFFSET = 0.0f;

    public class NativeKvEngine extends GLEngine {

        private Handler handler;
        // Set when the engine is shown and cleared by stopAllSubsystems; guarded by subSystems.
        private boolean subSystemsWanted;

        /**
         * Camera position between MIN_OFFSET and MAX_OFFSET as moved by flings; launcher scrolls
         * bypass it and send their own xOffset.
         */
        private float currentOffset = 0.0f;
        private boolean gestureDetectorEnabled = true;


        private final String tag;
        private final String preferencesName;
        private Context context;

        private SharedPreferences preferences;

        private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
                {

                    public boolean onDown(MotionEvent event)
                    { return true; }

                    // A fling whose start lies right of its end (finger moved left) steps the
                    // camera forward by BASE_STEP, clamped to MAX_OFFSET; the opposite direction
                    // steps back, clamped to MIN_OFFSET. Example: at 1.0 a further left fling
                    // sends nothing, while a right fling moves to 0.9 and sends it.
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                    {
                        if (e1.getRawX() > e2.getRawX()) {
                            if (currentOffset < MAX_OFFSET) {
                                currentOffset += BASE_STEP;
                                currentOffset = Math.min(MAX_OFFSET, currentOffset);

                                GlToJniLib.moveCamera(instanceId, currentOffset);
                            }
                        } else {
                            if (currentOffset > MIN_OFFSET) {
                                currentOffset -= BASE_STEP;
                                currentOffset = Math.max(MIN_OFFSET, currentOffset);

                                GlToJniLib.moveCamera(instanceId, currentOffset);
                            }
                        }
                        return true;
                    }
                }
        );
        private List<SubSystem> subSystems = new ArrayList<SubSystem>();
        private final int instanceId;

        public NativeKvEngine(Context context, String tag, String preferencesName) {
            super();
            // Ids come from a process-wide counter, so the first engine gets 0 and the next 1, and
            // each keeps its id as the key for every native call.
            instanceId = idsPool++;
            this.tag = tag;
            this.context = context;
            this.preferencesName = preferencesName;
            Log.d(tag, "!-> NativeKvEngine constructor called");
            setEGLContextFactory(new Ogles2ContextFactory(instanceId, tag));
            setEGLConfigChooser(new Ogles2ConfigChooser(5, 6, 5, 0, 16, 0));
            setRenderer(new TengineRenderer(this));
            setRenderMode(RENDERMODE_CONTINUOUSLY);
            initializeBase();
            Log.d(tag, "Enabling touch events");
            setTouchEventsEnabled(true);

        }

        /**
         * Runs on the SubSystemsThread: gives that thread a Looper and Handler, starts each
         * subsystem with the instance id, then blocks in Looper.loop until stopAllSubsystems quits
         * the loop. A call is a no-op while a handler already exists, or when the engine was
         * hidden again before this thread got here.
         */
        private void startAllSubsystems() {
            synchronized (subSystems) {
                if (handler != null || !subSystemsWanted) {
                    return;
                }
                Looper.prepare();
                handler = new Handler();

                for (SubSystem system : subSystems) {
                    system.start(instanceId);
                }
            }
            Looper.loop();
        }

        /**
         * Finishes every subsystem first, then quits the Looper so the subsystems thread returns
         * from Looper.loop; clearing the handler lets the next startAllSubsystems run again.
         */
        private void stopAllSubsystems() {
            synchronized (subSystems) {
                subSystemsWanted = false;
                for (SubSystem system : subSystems) {
                    system.finish();
                }
                if (handler != null) {
                    handler.getLooper().quit();
                    handler = null;
                }
            }
        }

        /**
         * Runs on the rendering thread and only forwards to native: a step per drawn frame and
         * init with each new surface size; surface creation needs no native work.
         */
        private class TengineRenderer implements Renderer
        {   
            NativeKvEngine engine;
           

            public TengineRenderer(NativeKvEngine engine)
            { 
                this.engine = engine;
            }

            public void onDrawFrame(GL10 gl)
            {
                GlToJniLib.step(instanceId);
            }

            public void onSurfaceChanged(GL10 gl, int width, int height)
            {
                Log.d(tag, "!-> EarthRenderer: onSurfaceChanged");
                GlToJniLib.init(instanceId, width, height);
            }

            public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
        }

        public void attachSubSystem(SubSystem subSystem) {
            subSystems.add(subSystem);
        }

        private class SubSystemsThread extends Thread {

            @Override
            public void run() {
                setName("Logic thread");
                Log.d(tag, "!-> Sub-systems thread starts");
                startAllSubsystems();
            }

        }

        /**
         * Pushes every stored preference to native as a string property, passing names and values
         * through the overridable convert hooks, then sends the current rotation. Example: a
         * boolean stored as true arrives as the string "true".
         */
        protected void synchronizePreferences() {
            Map<String, ?> preferencesMap = preferences.getAll();
            for (String name : preferencesMap.keySet()) {
                GlToJniLib.setProperty(
                        instanceId,
                        convertPropertyName(name),
                        convertPropertyValue(name, preferencesMap.get(name).toString())
                );
            }

            updateDeviceConfiguration();
        }

        protected String convertPropertyName(String propertyName) {
            return propertyName;
        }

        /**
         * Identity by default; it receives the key too, so a subclass can map values per property.
         */
        protected String convertPropertyValue(String propertyName, String propertyValue) {
            return propertyValue;
        }

        public void initializeBase() {
            Log.d(tag, "initializeBase");

            preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

            Log.d(tag, "initAssetManager");
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            Log.d(tag, "!-> onSurfaceCreated");

            initializeBase();
            synchronizePreferences();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);


            GlToJniLib.create(instanceId);
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d(tag, "onResume");
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(tag, "onPause");
        }

        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log.d(tag, "!-> onVisibilityChanged: " + visible);

            // Starts only on a stopped-to-visible change and pauses only on a running-to-hidden
            // one, so repeated reports in the same state do nothing. Preferences are pushed before
            // start so native runs with current settings.
            if (!GlToJniLib.isRunning(instanceId) && visible) {
                Log.d(tag, "synchronizePreferences");
                synchronizePreferences();

                Log.d(tag, "starting systems");
                GlToJniLib.start(instanceId);

                // Each start needs a new thread because the previous one left Looper.loop when
                // stopAllSubsystems quit it.
                synchronized (subSystems) {
                    subSystemsWanted = true;
                }
                new SubSystemsThread().start();
            } else if (GlToJniLib.isRunning(instanceId) && !visible) {
                stopAllSubsystems();
                GlToJniLib.pause(instanceId);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            Log.d(tag, "!-> onDestroy");

            // Subsystems are told to finish before the native instance for this id is destroyed.
            stopAllSubsystems();
            GlToJniLib.destroy(instanceId);
        }

        public void updateDeviceConfiguration() {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // getRotation gives the display's quarter-turn constant, 0 to 3, sent as its decimal
            // string, e.g. "1".
            int rotation = display.getRotation();
            GlToJniLib.setProperty(instanceId, PROPERTY_DEVICE_ROTATION, String.valueOf(rotation));
            Log.d(tag, "!-> Device rotation changed: " + rotation);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(tag, "onSurfaceChanged: " + width + "x" + height);
            super.onSurfaceChanged(holder, format, width, height);
            // Resends preferences and rotation on every size change, then re-initialises native
            // with the new dimensions; the renderer also calls init with the size it receives.
            synchronizePreferences();
            GlToJniLib.init(instanceId, width, height);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Once the launcher reports a positive step, flings stop moving the camera for the
            // rest of this engine's life and the launcher's xOffset drives it instead.
            if (xOffsetStep > 0) {
                gestureDetectorEnabled = false;
            }
            Log.d(tag,
                    "onOffsetsChanged: " +
                            "xOffset: " + xOffset +
                            " yOffset: " + yOffset +
                            " xPixelOffset:" + xPixelOffset +
                            " yPixelOffset:" + yPixelOffset
            );
            GlToJniLib.moveCamera(instanceId, xOffset);
        }

        public void updateOrientation() {
            GlToJniLib.setProperty(
                    instanceId,
                    PROPERTY_GLOBAL_ORIENTATION,
                    String.valueOf(getResources().getConfiguration().orientation)
            );
        }

        /**
         * Flings are detected first, then every touch is also forwarded raw to native. Masking the
         * action lets pointer-down and pointer-up match their cases whatever pointer index bits
         * they carry.
         */
        public void onTouchEvent(MotionEvent event) {
            if (gestureDetectorEnabled) {
                gestureDetector.onTouchEvent(event);
            }
            super.onTouchEvent(event);

            int pointerCount = event.getPointerCount();
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;

            switch (actionCode) {

                case MotionEvent.ACTION_DOWN:
                    // Only the first finger down passes true as the last argument; every other
                    // touch call passes false.
                    GlToJniLib.touch(instanceId, event.getPointerId(0), event.getX(), event.getY(), TOUCH_EVENT_START, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < pointerCount; i++) {
                        GlToJniLib.touch(instanceId, event.getPointerId(i), event.getX(i), event.getY(i), TOUCH_EVENT_PROGRESS, false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    GlToJniLib.touch(instanceId, event.getPointerId(0), event.getX(), event.getY(), TOUCH_EVENT_FINISH, false);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // getActionIndex picks the pointer that changed; its id, not its index, is
                    // sent so native can pair start and finish for the same finger.
                    int downPointerIndex = event.getActionIndex();
                    GlToJniLib.touch(instanceId, event.getPointerId(downPointerIndex), event.getX(downPointerIndex), event.getY(downPointerIndex), TOUCH_EVENT_START, false);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    int upPointerIndex = event.getActionIndex();
                    GlToJniLib.touch(instanceId, event.getPointerId(upPointerIndex), event.getX(upPointerIndex), event.getY(upPointerIndex), TOUCH_EVENT_FINISH, false);

                    break;
            }
        }
    }

    /**
     * Stores the asset manager in the static field before the argument-less native initialisation,
     * once per service rather than per engine.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "!-> onCreate");

        super.onCreate();

        assetManager = getAssets();
        GlToJniLib.initAssetManager();

    }

    private static int idsPool = 0;

    public static final float MAX_OFFSET = 1.0f;
    public static final float BASE_STEP = 0.1f;
    /**
     * Event codes passed to GlToJniLib.touch: start, progress and finish.
     */
    public static final int TOUCH_EVENT_START = 1;
    public static final int TOUCH_EVENT_PROGRESS = 2;
    public static final int TOUCH_EVENT_FINISH = 3;
}
