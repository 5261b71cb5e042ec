/*
 * These tests check that DefaultWindowSurfaceFactory reports a failing window-surface creation as
 * a RuntimeException carrying the EGL exception as its cause. The five-second timeout fails the
 * test if creation is retried instead.
 */
package ru.alnelio.kv.livewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.android.gles_jni.EGLImpl;

import org.junit.Test;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class DefaultWindowSurfaceFactoryTest {

    @Test(timeout = 5000)
    public void aSurfaceThatCannotBeMadeIsReportedNotRetriedForever() {
        // This EGL throws on every window-surface creation.
        EGLImpl egl = new EGLImpl() {
            @Override
            public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
                    Object nativeWindow, int[] attributes) {
                throw new IllegalArgumentException("no valid surface");
            }
        };
        try {
            new DefaultWindowSurfaceFactory().createWindowSurface(egl, null, null, new Object());
            fail();
        } catch (RuntimeException e) {
            assertEquals("no valid surface", e.getCause().getMessage());
        }
    }
}
