/*
 * Stand-in for the device's EGL, for the tests on the JVM: Android's EGLImpl is native, and
 * javax.* classes are never instrumented, so EGLContext.getEGL() takes this class, which comes
 * before android-all on the test class path. One display with a few configs, contexts and window
 * surfaces on any non-null native window; eglSwapBuffers is paced like a 60 Hz display. It uses
 * no android.* class, since it is loaded outside Robolectric's sandbox. Calls that the app never
 * makes throw.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final long FRAME_NANOS = 1000000000L / 60;

    /** The attributes that each row of CONFIGS gives, in order. */
    private static final int[] ATTRIBUTES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE,
            EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE};
    /** Renderable types: 1 for OpenGL ES 1, 4 for OpenGL ES 2. */
    private static final int[][] CONFIGS = {
            {8, 8, 8, 8, 24, 8, 5},
            {8, 8, 8, 0, 16, 0, 5},
            {5, 6, 5, 0, 16, 0, 5},
            {5, 6, 5, 0, 0, 0, 1},
    };

    private final EGLDisplayImpl display = new EGLDisplayImpl(1);
    private boolean initialized;
    private long nextHandle = 1;
    private final Set<EGLContext> contexts = new HashSet<EGLContext>();
    private final Map<EGLSurface, Long> surfaceSwaps = new HashMap<EGLSurface, Long>();
    private final ThreadLocal<Integer> error = new ThreadLocal<Integer>();

    /**
     * A successful call leaves this thread's error as it was, unlike EGL, where success resets it
     * to EGL_SUCCESS, so eglGetError here reports the last failure until it is read.
     */
    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    private boolean ready(EGLDisplay eglDisplay) {
        if (!display.equals(eglDisplay)) {
            return fail(EGL_BAD_DISPLAY);
        }
        return initialized || fail(EGL_NOT_INITIALIZED);
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return display;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay eglDisplay, int[] version) {
        if (!display.equals(eglDisplay)) {
            return fail(EGL_BAD_DISPLAY);
        }
        initialized = true;
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglTerminate(EGLDisplay eglDisplay) {
        if (!display.equals(eglDisplay)) {
            return fail(EGL_BAD_DISPLAY);
        }
        initialized = false;
        contexts.clear();
        surfaceSwaps.clear();
        return true;
    }

    /**
     * Sizes are minimums, the renderable type a mask that must be covered; other attributes
     * and EGL_DONT_CARE are passed over.
     */
    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay eglDisplay, int[] attributes,
            EGLConfig[] configs, int configSize, int[] numConfig) {
        if (!ready(eglDisplay)) {
            return false;
        }
        int found = 0;
        // Matching configs come back in table order, whereas EGL sorts them by the rules of its
        // specification.
        for (int c = 0; c < CONFIGS.length; c++) {
            boolean matches = true;
            for (int a = 0; attributes != null && a + 1 < attributes.length
                    && attributes[a] != EGL_NONE; a += 2) {
                int index = indexOf(attributes[a]);
                int wanted = attributes[a + 1];
                if (index < 0 || wanted == EGL_DONT_CARE) {
                    continue;
                }
                int has = CONFIGS[c][index];
                matches &= attributes[a] == EGL_RENDERABLE_TYPE ? (has & wanted) == wanted
                        : has >= wanted;
            }
            if (matches) {
                if (configs != null && found < configSize) {
                    configs[found] = new EGLConfigImpl(c);
                }
                found++;
            }
        }
        numConfig[0] = configs == null ? found : Math.min(found, configSize);
        return true;
    }

    @Override
    public synchronized boolean eglGetConfigAttrib(EGLDisplay eglDisplay, EGLConfig config,
            int attribute, int[] value) {
        if (!ready(eglDisplay)) {
            return false;
        }
        int index = indexOf(attribute);
        // Only the seven attributes of ATTRIBUTES can be read; any other, EGL_CONFIG_ID included,
        // fails with EGL_BAD_ATTRIBUTE, where EGL answers every config attribute.
        if (!(config instanceof EGLConfigImpl) || index < 0) {
            return fail(EGL_BAD_ATTRIBUTE);
        }
        value[0] = CONFIGS[(int) ((EGLConfigImpl) config).get()][index];
        return true;
    }

    private static int indexOf(int attribute) {
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            if (ATTRIBUTES[i] == attribute) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay eglDisplay, EGLConfig config,
            EGLContext shareContext, int[] attributes) {
        if (!ready(eglDisplay)) {
            return EGL_NO_CONTEXT;
        }
        if (!(config instanceof EGLConfigImpl)) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        // shareContext and the attribute list, EGL_CONTEXT_CLIENT_VERSION included, are ignored,
        // so no request is refused for them as it can be in EGL.
        EGLContext context = new EGLContextImpl(nextHandle++);
        contexts.add(context);
        return context;
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay eglDisplay, EGLContext context) {
        return ready(eglDisplay) && (contexts.remove(context) || fail(EGL_BAD_CONTEXT));
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay eglDisplay, EGLConfig config,
            Object nativeWindow, int[] attributes) {
        if (!ready(eglDisplay)) {
            return EGL_NO_SURFACE;
        }
        // Any non-null object is taken as a window, while Android's EGLImpl throws for anything
        // but a Surface, SurfaceView, SurfaceHolder or SurfaceTexture.
        if (nativeWindow == null) {
            fail(EGL_BAD_NATIVE_WINDOW);
            return EGL_NO_SURFACE;
        }
        EGLSurface surface = new EGLSurfaceImpl(nextHandle++);
        surfaceSwaps.put(surface, 0L);
        return surface;
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay eglDisplay, EGLSurface surface) {
        return ready(eglDisplay)
                && (surfaceSwaps.remove(surface) != null || fail(EGL_BAD_SURFACE));
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay eglDisplay, EGLSurface draw,
            EGLSurface read, EGLContext context) {
        if (!ready(eglDisplay)) {
            return false;
        }
        if (EGL_NO_CONTEXT.equals(context)) {
            return true;
        }
        // No context is recorded as current, so a context current on another thread is not refused
        // with EGL_BAD_ACCESS as it is in EGL.
        if (!contexts.contains(context)) {
            return fail(EGL_BAD_CONTEXT);
        }
        return (surfaceSwaps.containsKey(draw) && surfaceSwaps.containsKey(read))
                || fail(EGL_BAD_SURFACE);
    }

    /**
     * Waits for the next 60 Hz frame since this surface's last swap.
     */
    @Override
    public boolean eglSwapBuffers(EGLDisplay eglDisplay, EGLSurface surface) {
        long due;
        synchronized (this) {
            Long last = surfaceSwaps.get(surface);
            if (!ready(eglDisplay) || last == null) {
                return fail(EGL_BAD_SURFACE);
            }
            due = Math.max(last + FRAME_NANOS, System.nanoTime());
            surfaceSwaps.put(surface, due);
        }
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public int eglGetError() {
        Integer code = error.get();
        error.remove();
        return code == null ? EGL_SUCCESS : code;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay eglDisplay, EGLSurface surface, Object pixmap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay eglDisplay, EGLConfig config,
            int[] attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay eglDisplay, EGLConfig config,
            Object pixmap, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay eglDisplay, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay eglDisplay, EGLContext context, int attribute,
            int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String eglQueryString(EGLDisplay eglDisplay, int name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay eglDisplay, EGLSurface surface, int attribute,
            int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
