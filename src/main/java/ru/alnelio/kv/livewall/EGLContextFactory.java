/*
 * Lets an engine supply its own EGL context creation and teardown instead of a default; the
 * wallpaper engine installs an Ogles2ContextFactory built from its instance id and log tag.
 */
package ru.alnelio.kv.livewall;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface for customizing the eglCreateContext and eglDestroyContext calls.
 * <p/>
 * This interface must be implemented by clients wishing to call {@link
 * GLWallpaperService.GLEngine#setEGLContextFactory(EGLContextFactory)}
 */
public interface EGLContextFactory {
    EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

    void destroyContext(EGL10 egl, EGLDisplay display,
            EGLContext context);
}
