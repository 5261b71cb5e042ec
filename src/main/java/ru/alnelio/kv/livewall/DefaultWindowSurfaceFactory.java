/*
 * Creates the EGL window surface for a native window, retrying until EGL hands one back, and
 * destroys surfaces on request.
 */
package ru.alnelio.kv.livewall;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        // There is no retry limit or timeout: a thrown error or a null result means a 10 ms sleep
        // and another attempt, so the caller blocks until creation succeeds.
        while (result == null) {
            try {
                try {
                    result = egl.eglCreateWindowSurface(display, config, nativeWindow,
                            null);
                } catch (Throwable ignored) {
                    // Creation failed; retry after a short pause.
                }
                if (result == null) {
                    // Sleep for 10ms so we don't go into a busy loop.
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting; simply try again.
            }
        }
        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        // Releases the surface through EGL with no further bookkeeping.
        egl.eglDestroySurface(display, surface);
    }
}
