/*
 * Creates the EGL window surface for a native window, retrying while EGL hands back none, and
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
        // A null result means a 10 ms sleep and another attempt; a thrown error goes to the caller,
        // and an interrupt ends the attempts with the interrupt kept and null returned.
        while (result == null) {
            try {
                try {
                    result = egl.eglCreateWindowSurface(display, config, nativeWindow,
                            null);
                } catch (Throwable error) {
                    throw new RuntimeException("eglCreateWindowSurface failed", error);
                }
                if (result == null) {
                    // Sleep for 10ms so we don't go into a busy loop.
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // Asked to stop while waiting.
                Thread.currentThread().interrupt();
                return null;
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
