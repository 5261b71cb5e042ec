/*
 * Creates an OpenGL ES 2 context for one engine instance; when the context goes, the engine's GL
 * objects go with it, so the native screen of that instance is de-initialised first.
 */
package ru.alnelio.kv.livewall;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class Ogles2ContextFactory implements EGLContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final int instanceId;
    private final String tag;

    public Ogles2ContextFactory(int instanceId, String tag) {
        this.instanceId = instanceId;
        this.tag = tag;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        Log.d(tag, "!-> Creating OpenGL ES 2 context");
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attributes);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        Log.d(tag, "!-> Destroying OpenGL ES 2 context");
        GlToJniLib.deInitializeScreen(instanceId);
        egl.eglDestroyContext(display, context);
    }
}
