/*
 * The chooser runs against the test environment's EGL, and the test reads back the red size of the
 * config it picks.
 */
package ru.alnelio.kv.livewall;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class Ogles2ConfigChooserTest {

    /**
     * Each call asks for 16 depth bits, no stencil and no alpha.
     */
    private static int redSize(int red, int green, int blue) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig config = new Ogles2ConfigChooser(red, green, blue, 0, 16, 0).chooseConfig(egl, display);
        int[] value = new int[1];
        egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, value);
        return value[0];
    }

    /**
     * The first case needs an offered 5/6/5 config. With 4/4/4 nothing matches exactly, so the
     * first offered config, red size 8, comes back.
     */
    @Test
    public void exactColourMatchWinsElseTheFirstOffered() {
        assertEquals(5, redSize(5, 6, 5));
        assertEquals(8, redSize(4, 4, 4));
    }
}
