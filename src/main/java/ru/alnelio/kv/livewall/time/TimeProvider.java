/*
 * Pushes the current wall-clock time into native code on a repeating schedule, for one core id at
 * a time. start() builds a TimerUpdater for the given core and, under the lock it shares with
 * finish(), schedules it at the Mode's period on a one-thread executor. Each run reads the clock
 * once and sends that instant twice, as UTC and as local time. finish() cancels the scheduled
 * task, and a later start() schedules a new one.
 */
package ru.alnelio.kv.livewall.time;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import ru.alnelio.kv.livewall.SubSystem;
import ru.alnelio.kv.livewall.TimeLocationJniLib;

public class TimeProvider implements SubSystem {
    public static final long TIMER_START_DELAY = 0;
    private Mode mode;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * One thread, so runs never overlap and the calendars in an updater are touched by one thread
     * at a time.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> timerUpdaterHandle;
    /**
     * Read by start() to compare core ids, so it must name the core of the task that is scheduled.
     */
    TimerUpdater updater;

    public TimeProvider() {
        this.mode = Mode.BY_MINUTE;
    }

    public TimeProvider(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void start(int coreId) {
        lock.lock();
        try {
            // A task still running for another core is cancelled, so the new core gets the
            // updates; one running for the same core is left alone with its own calendars.
            if (timerUpdaterHandle != null && updater.coreId != coreId) {
                timerUpdaterHandle.cancel(true);
            }
            updater = new TimerUpdater(coreId);
            // True on the first call, after finish(), or after the cancel above; an uncancelled
            // task for the same core keeps running and is not scheduled twice.
            if (timerUpdaterHandle == null || timerUpdaterHandle.isCancelled()) {
                Log.d("tengine_TimeSystem", "Starting time sub-system");
                timerUpdaterHandle = scheduler.scheduleAtFixedRate(updater, TIMER_START_DELAY, mode.delayMilliSecs, TimeUnit.MILLISECONDS);
            }
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void finish() {
        lock.lock();
        try {
            if (timerUpdaterHandle != null && !timerUpdaterHandle.isCancelled()) {
                Log.d("tengine_TimeSystem", "Finishing time sub-system");
                timerUpdaterHandle.cancel(true);
            }
        } finally {
            lock.unlock();
        }
    }

    private static class TimerUpdater implements Runnable {
        private final int coreId;
        final Calendar calendarUtc = Calendar.getInstance();
        /**
         * Takes the default time zone at construction, so local values follow the zone in force
         * when this updater was built.
         */
        final Calendar calendarLocal = Calendar.getInstance();


        private TimerUpdater(int coreId) {
            this.coreId = coreId;
            calendarUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void run() {
            // One Date feeds both calls, so UTC and local values describe the same instant.
            Date currentDate = new Date();
            Log.d("tengine_TimeSystem", "Updating time for core: " + coreId);
            passUtcValue(currentDate);
            passLocalValue(currentDate);
        }

        public void passUtcValue(Date currentDate) {
            calendarUtc.setTime(currentDate);
            // MONTH is passed as Calendar gives it, zero-based, so January arrives as 0.
            TimeLocationJniLib.setTime(coreId,
                    calendarUtc.get(Calendar.YEAR), calendarUtc.get(Calendar.MONTH), calendarUtc.get(Calendar.DAY_OF_MONTH),
                    calendarUtc.get(Calendar.HOUR_OF_DAY), calendarUtc.get(Calendar.MINUTE), calendarUtc.get(Calendar.SECOND), calendarUtc.get(Calendar.MILLISECOND));
        }

        public void passLocalValue(Date currentDate) {
            calendarLocal.setTime(currentDate);
            TimeLocationJniLib.setTimeLocal(coreId,
                    calendarLocal.get(Calendar.YEAR), calendarLocal.get(Calendar.MONTH), calendarLocal.get(Calendar.DAY_OF_MONTH),
                    calendarLocal.get(Calendar.HOUR_OF_DAY), calendarLocal.get(Calendar.MINUTE), calendarLocal.get(Calendar.SECOND), calendarLocal.get(Calendar.MILLISECOND));
        }
    }

    public enum Mode {
        /**
         * Integer division makes FPS_60 a 16 ms period, about 62.5 updates a second rather than
         * 60.
         */
        FPS_60(1000 / 60), BY_SECOND(1000), BY_MINUTE(60 * 1000), BY_HALF_HOUR(30 * 60 * 1000);

        Mode(long delayMilliSecs) {
            this.delayMilliSecs = delayMilliSecs;
        }

        long delayMilliSecs;
    }
}
