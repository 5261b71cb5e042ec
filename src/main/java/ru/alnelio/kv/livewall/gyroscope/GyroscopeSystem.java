/*
 * Feeds motion-sensor readings into the native engine for one core id. getSensorStatus reports
 * whether a real gyroscope is available, only an accelerometer to emulate one, or neither, and it
 * registers nothing. start registers this object as a listener for the gyroscope, or for the
 * accelerometer when no gyroscope exists. In ALL mode it also registers the rotation-vector,
 * gravity and orientation sensors, and finish unregisters everything. onSensorChanged routes each
 * event by sensor type to the matching TimeLocationJniLib setter and turns accelerometer batches
 * into a rotation-like vector. start must run before events arrive, since it sets the coreId they
 * carry.
 */
package ru.alnelio.kv.livewall.gyroscope;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import ru.alnelio.kv.livewall.SubSystem;
import ru.alnelio.kv.livewall.TimeLocationJniLib;

public class GyroscopeSystem implements SubSystem, SensorEventListener {
    public static final String TAG = "tengine";
    /**
     * Number of accelerometer samples averaged per batch; one emulated gyroscope vector is sent
     * per batch, so emulated output comes at a fifth of the sample rate.
     */
    public static final int SMOOTH_STEPS = 5;


    /**
     * Guards registration in start and unregistration in finish; onSensorChanged does not take it.
     */
    private ReentrantLock lock = new ReentrantLock();
    private SensorManager sensorManager;
    /**
     * Passed with every native call to select the engine instance; set by start.
     */
    private int coreId;
    private Mode mode;
    /**
     * Samples summed into accumulatedVector in the current batch, from 0 up to SMOOTH_STEPS.
     */
    private int step;
    private boolean initialVectorSet;
    /**
     * Baseline that each new batch average is differenced against: the very first raw sample until
     * the first batch completes, then the previous batch average.
     */
    private float[] initialVector = new float[3];
    private float[] accumulatedVector = new float[3];
    /**
     * Set by start when no gyroscope exists; finish does not clear it.
     */
    private boolean emulates;

    /**
     * Uses the same detection order as start: gyroscope first, then accelerometer. Returns NONE
     * when the sensor service is missing or neither sensor list has an entry.
     */
    public static SensorStatus getSensorStatus(ContextWrapper activity) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        SensorStatus sensorStatus;

        if (sensorManager == null) {
            Log.e(TAG, "GyroscopeSystem: no sensors detected");
            sensorStatus = SensorStatus.NONE;
        } else {
            if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).isEmpty()) {
                Log.e(TAG, "GyroscopeSystem: emulating GYRO using accelerometer");

                if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
                    sensorStatus = SensorStatus.NONE;
                } else {
                    sensorStatus = SensorStatus.ACCEL_EMULATED;
                }
            } else {
                sensorStatus = SensorStatus.GYROSCOPE;
            }
        }

        return sensorStatus;
    }

    public GyroscopeSystem(ContextWrapper activity, Mode mode) {
        Log.d(TAG, "GyroscopeSystem: Creating GyroscopeSystem sub-system");
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.mode = mode;
    }


    @Override
    public void start(int coreId) {
        Log.d(TAG, "GyroscopeSystem: Starting GyroscopeSystem sub-system");

        if (sensorManager == null) {
            Log.e(TAG, "GyroscopeSystem: no sensors detected");
            return;
        }

        // Without a gyroscope the accelerometer drives the emulated path; with neither, no
        // listener is registered and no events arrive.
        if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).isEmpty()) {
            emulates = true;
            if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
                Log.e(TAG, "GyroscopeSystem: no sensors");
                return;
            } else {
                Log.e(TAG, "GyroscopeSystem: emulating GYRO using accelerometer");
            }
        }

        lock.lock();

        this.coreId = coreId;
        try {
            if (!emulates) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_GAME);
            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);
            }

            // ALL mode adds three more listeners on this same object; the single
            // unregisterListener call in finish removes them all.
            if (mode == Mode.ALL) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                        SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                        SensorManager.SENSOR_DELAY_GAME);
            }
        } finally {
            lock.unlock();
        }

    }


    @Override
    public void finish() {
        lock.lock();

        try {

            // Removes this listener from every sensor it was registered for by start.
            sensorManager.unregisterListener(this);

        } finally {
            lock.unlock();
        }

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            TimeLocationJniLib.setGyroscopeVector(coreId,
                    sensorEvent.values[0],
                    sensorEvent.values[1],
                    sensorEvent.values[2]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The first sample seeds the baseline so the first completed batch has something to
            // difference against.
            if (!initialVectorSet) {
                initialVector[1] = sensorEvent.values[1];
                initialVector[0] = sensorEvent.values[0];
                initialVector[2] = sensorEvent.values[2];
                initialVectorSet = true;
            }
            // step is reset below as soon as it reaches SMOOTH_STEPS, so this test holds for every
            // sample.
            if (step <= SMOOTH_STEPS) {
                accumulatedVector[1] += sensorEvent.values[1];
                accumulatedVector[0] += sensorEvent.values[0];
                accumulatedVector[2] += sensorEvent.values[2];
                step++;
            }
            // Batch complete: average it, difference it against the baseline, send the result,
            // then make the new average the baseline.
            if (step == SMOOTH_STEPS) {
                step = 0;

                // Axes are swapped here: x_point comes from index 1 and y_point from index 0, and
                // the same indices are used on initialVector below.
                float x_point = accumulatedVector[1] / SMOOTH_STEPS;
                float y_point = accumulatedVector[0] / SMOOTH_STEPS;
                float z_point = accumulatedVector[2] / SMOOTH_STEPS;
                // Each batch averages its own five samples: the sum starts again from zero.
                accumulatedVector = new float[3];

                // initialVector now holds the previous average minus the new one, which is the
                // change in the gravity direction over one batch.
                initialVector[1] -= x_point;
                initialVector[0] -= y_point;
                initialVector[2] -= z_point;

                // The change is scaled by 3 and index 1 is negated; for example, a previous
                // average of 9.0 on index 1 and a new one of 8.5 gives 0.5, which is sent as -1.5
                // in the first component.
                TimeLocationJniLib.setGyroscopeVector(coreId,
                        -initialVector[1] * 3f,
                        initialVector[0] * 3f,
                        initialVector[2] * 3f);

                // The new average becomes the baseline for the next batch.
                initialVector[1] = x_point;
                initialVector[0] = y_point;
                initialVector[2] = z_point;
            }
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Rotation-vector, gravity and orientation events are registered only in ALL mode and
            // are passed through unchanged.
            TimeLocationJniLib.setAngleVector(coreId,
                    sensorEvent.values[0],
                    sensorEvent.values[1],
                    sensorEvent.values[2]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            TimeLocationJniLib.setGravityVector(coreId,
                    sensorEvent.values[0],
                    sensorEvent.values[1],
                    sensorEvent.values[2]);
        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            TimeLocationJniLib.setOrientationVector(coreId,
                    sensorEvent.values[0],
                    sensorEvent.values[1],
                    sensorEvent.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public enum Mode {
        GYRO, ALL
    }

    public enum SensorStatus {
        NONE, GYROSCOPE, ACCEL_EMULATED;
    }
}
