/*
 * A wallpaper service whose engines draw with OpenGL ES on a rendering thread of their own. The
 * engine hands its surface, size and visibility to the thread; the thread sets EGL up through the
 * engine's config chooser and context factory, calls the renderer and swaps the buffers.
 */
package ru.alnelio.kv.livewall;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Each engine owns one GLThread. The engine's callbacks only set flags on that thread under its
 * lock; every EGL call and every renderer call happens on the thread itself.
 */
public abstract class GLWallpaperService extends WallpaperService {
    private static final String TAG = "GLWallpaperService";

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    /**
     * The rendering thread makes all three calls. onSurfaceCreated follows each new window surface
     * being made current. onSurfaceChanged comes after that and after every resize. onDrawFrame
     * runs once per pass and is followed by a buffer swap.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        /**
         * Render modes: a frame only when the surface is new or resized, or a frame after another.
         */
        public static final int RENDERMODE_WHEN_DIRTY = 0;
        /**
         * In when-dirty mode a frame is drawn only while renderRequested is set, which onResume
         * and a resize set.
         */
        public static final int RENDERMODE_CONTINUOUSLY = 1;

        /**
         * The thread is built with the engine but started only by setRenderer. Until then, flags
         * set by the callbacks just build up.
         */
        private final GLThread glThread = new GLThread();

        /**
         * The setters write plain fields that the thread reads in run; Thread.start makes those
         * writes visible to it. A null wrapper leaves the context's GL as it is.
         */
        public void setGLWrapper(GLWrapper glWrapper) {
            glThread.glWrapper = glWrapper;
        }

        public void setEGLContextFactory(EGLContextFactory contextFactory) {
            glThread.contextFactory = contextFactory;
        }

        public void setEGLConfigChooser(EGLConfigChooser configChooser) {
            glThread.configChooser = configChooser;
        }

        /**
         * Starts the rendering thread, so the chooser, the factory and the wrapper must be set
         * before. An engine given no renderer draws nothing.
         */
        public void setRenderer(Renderer renderer) {
            // The renderer must be set before start, since run calls it without a null check once
            // a frame is ready.
            glThread.renderer = renderer;
            glThread.start();
        }

        public void setRenderMode(int renderMode) {
            // The thread is woken here, so switching to continuous mode starts drawing without
            // waiting for another event.
            glThread.setRenderMode(renderMode);
        }

        public void onResume() {
            glThread.onResume();
        }

        public void onPause() {
            glThread.onPause();
        }

        /**
         * Visibility is the only pause and resume signal. While hidden, the thread's wait loop
         * lets the window surface go.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                onResume();
            } else {
                onPause();
            }
            super.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // The holder is only stored; the thread makes the EGL surface from it on its next
            // pass.
            glThread.surfaceCreated(holder);
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            glThread.onWindowResize(width, height);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // This blocks until the thread has released the EGL surface or ended, so the
            // superclass runs only after EGL no longer draws into the window.
            glThread.surfaceDestroyed();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The join returns after the thread's finally block has destroyed the context and
            // terminated the display.
            glThread.requestExitAndWait();
        }
    }

    /**
     * Owns EGL. The engine sets the renderer and the factories before it starts the thread; the
     * flags are guarded by the thread object itself; the EGL objects are touched on this thread.
     */
    private static class GLThread extends Thread {
        /**
         * Each thread makes and destroys its window surfaces through its own factory.
         */
        private final EGLWindowSurfaceFactory surfaceFactory = new DefaultWindowSurfaceFactory();
        private Renderer renderer;
        private EGLConfigChooser configChooser;
        private EGLContextFactory contextFactory;
        private GLWrapper glWrapper;

        private SurfaceHolder holder;
        /**
         * done is set by requestExitAndWait, and by the thread itself when it ends for any reason.
         * Waiters in surfaceDestroyed therefore stop waiting.
         */
        private boolean done;
        // Frames are drawn only once the engine is resumed, as it becomes visible.
        private boolean paused = true;
        private boolean hasSurface;
        /**
         * sizeChanged and renderRequested are consumed at the start of each frame.
         */
        private boolean sizeChanged;
        private boolean renderRequested;
        private int width;
        private int height;
        private int renderMode = GLEngine.RENDERMODE_CONTINUOUSLY;

        /**
         * egl stays set once startEgl has run. display and context live until finishEgl; surface
         * lives between createSurface and releaseSurface.
         */
        private EGL10 egl;
        private EGLDisplay display;
        private EGLConfig config;
        private EGLContext context;
        private EGLSurface surface;
        private GL10 gl;

        @Override
        public void run() {
            setName("GLThread " + getId());
            try {
                while (true) {
                    boolean changed;
                    int frameWidth;
                    int frameHeight;
                    synchronized (this) {
                        // Every notifyAll from the engine side wakes this loop to re-check. It
                        // leaves only when a frame can be drawn or the thread must end.
                        while (!done && !readyToDraw()) {
                            // Paused or without a surface, the window surface is let go.
                            if (surface != null && (paused || !hasSurface)) {
                                releaseSurface();
                                // This wakes surfaceDestroyed, which waits for surface to become
                                // null.
                                notifyAll();
                            }
                            wait();
                        }
                        // done is checked after the loop, so the thread ends even when a frame
                        // could be drawn.
                        if (done) {
                            return;
                        }
                        // The size is copied under the lock, so a frame uses one consistent size
                        // even if a resize arrives mid-draw. Clearing renderRequested makes
                        // when-dirty mode wait for the next request. Example: a resize to
                        // 1080x1920 gives exactly one frame with onSurfaceChanged(1080, 1920),
                        // then the thread waits.
                        changed = sizeChanged;
                        sizeChanged = false;
                        renderRequested = false;
                        frameWidth = width;
                        frameHeight = height;
                    }

                    // Only the first frame starts EGL. After a pause only the surface is made
                    // again; the display and context are kept.
                    if (egl == null) {
                        startEgl();
                    }
                    if (surface == null) {
                        createSurface();
                        renderer.onSurfaceCreated(gl, config);
                        // A fresh surface always gets onSurfaceChanged, even when the size has not
                        // changed since the last one.
                        changed = true;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(gl, frameWidth, frameHeight);
                    }
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                }
            } catch (InterruptedException e) {
                // Asked to end.
            } catch (RuntimeException e) {
                // Any runtime failure from EGL setup or the renderer ends the thread after
                // logging. An interrupt ends it silently.
                Log.e(TAG, "Rendering ends: " + e.getMessage());
            } finally {
                // EGL is freed on the thread that used it. This runs for every way out of run,
                // including a partial startEgl.
                finishEgl();
                synchronized (this) {
                    // Waiters in surfaceDestroyed and requestExitAndWait see the end through done.
                    done = true;
                    notifyAll();
                }
            }
        }

        private boolean readyToDraw() {
            // A surface without a size yet, such as 0x0 before the first onSurfaceChanged, is not
            // drawn.
            return !paused && hasSurface && width > 0 && height > 0
                    && (renderMode == GLEngine.RENDERMODE_CONTINUOUSLY || renderRequested);
        }

        private void startEgl() {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // The array receives the EGL version and is not read.
            if (!egl.eglInitialize(display, new int[2])) {
                throw new RuntimeException("eglInitialize failed: " + egl.eglGetError());
            }
            config = configChooser.chooseConfig(egl, display);
            context = contextFactory.createContext(egl, display, config);
            if (context == null || context == EGL10.EGL_NO_CONTEXT) {
                // Context is left null so that finishEgl does not destroy it. The display, already
                // set, is still terminated there.
                context = null;
                throw new RuntimeException("eglCreateContext failed: " + egl.eglGetError());
            }
        }

        /**
         * Making the context current binds it to this thread. The GL is fetched, and wrapped if a
         * wrapper is set, for every new surface.
         */
        private void createSurface() {
            surface = surfaceFactory.createWindowSurface(egl, display, config, holder);
            if (!egl.eglMakeCurrent(display, surface, surface, context)) {
                throw new RuntimeException("eglMakeCurrent failed: " + egl.eglGetError());
            }
            GL contextGl = context.getGL();
            if (glWrapper != null) {
                contextGl = glWrapper.wrap(contextGl);
            }
            gl = (GL10) contextGl;
        }

        private void releaseSurface() {
            // The context is unbound before its surface is destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface(egl, display, surface);
            surface = null;
        }

        /**
         * Release goes surface, then context, then display, each only if present. The context
         * factory therefore runs before eglTerminate.
         */
        private synchronized void finishEgl() {
            if (surface != null) {
                releaseSurface();
            }
            if (context != null) {
                contextFactory.destroyContext(egl, display, context);
                context = null;
            }
            if (display != null) {
                egl.eglTerminate(display);
                display = null;
            }
        }

        public synchronized void setRenderMode(int renderMode) {
            this.renderMode = renderMode;
            notifyAll();
        }

        public synchronized void onResume() {
            paused = false;
            // In when-dirty mode, this draws one frame each time the engine is shown.
            renderRequested = true;
            notifyAll();
        }

        public synchronized void onPause() {
            paused = true;
            notifyAll();
        }

        public synchronized void surfaceCreated(SurfaceHolder holder) {
            this.holder = holder;
            hasSurface = true;
            notifyAll();
        }

        public synchronized void onWindowResize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            renderRequested = true;
            notifyAll();
        }

        /**
         * Waits until the thread has let the window surface go, since the window goes with it.
         */
        public synchronized void surfaceDestroyed() {
            hasSurface = false;
            notifyAll();
            // If no EGL surface exists (none drawn yet, or already released), this returns at
            // once. On interrupt it restores the flag and stops waiting.
            while (surface != null && !done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * join runs outside the lock, because the ending thread needs the lock in finishEgl and in
         * its finally block.
         */
        public void requestExitAndWait() {
            synchronized (this) {
                done = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
