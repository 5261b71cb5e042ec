/*
 * Chooses an OpenGL ES 2 config with at least the given depth and stencil sizes, preferring the
 * first whose red, green, blue and alpha sizes equal the given ones, else the first offered.
 */
package ru.alnelio.kv.livewall;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class Ogles2ConfigChooser implements EGLConfigChooser {
    /**
     * This is the renderable-type bit for OpenGL ES 2, which EGL10 does not declare.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int red;
    private final int green;
    private final int blue;
    private final int alpha;
    private final int depth;
    private final int stencil;

    public Ogles2ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.depth = depth;
        this.stencil = stencil;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // eglChooseConfig treats depth and stencil as minimums. Colour sizes are not asked for, so
        // configs of any colour depth are offered.
        int[] attributes = {
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_NONE
        };
        int[] count = new int[1];
        // The first call, with no array, only counts the matches.
        egl.eglChooseConfig(display, attributes, null, 0, count);
        if (count[0] <= 0) {
            throw new IllegalArgumentException("No OpenGL ES 2 config matches");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        // The second call fills the array in the order EGL offers.
        egl.eglChooseConfig(display, attributes, configs, configs.length, count);

        // Example: asked for 5,6,5,0 and offered 8,8,8,8 then 5,6,5,0, the second is returned.
        // With no exact match, the first offered comes back.
        for (EGLConfig config : configs) {
            if (attribute(egl, display, config, EGL10.EGL_RED_SIZE) == red
                    && attribute(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
                    && attribute(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
                    && attribute(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
                return config;
            }
        }
        return configs[0];
    }

    private static int attribute(EGL10 egl, EGLDisplay display, EGLConfig config, int name) {
        int[] value = new int[1];
        // A failed query counts as 0, so a request for alpha 0 matches a config whose alpha cannot
        // be read.
        return egl.eglGetConfigAttrib(display, config, name, value) ? value[0] : 0;
    }
}
