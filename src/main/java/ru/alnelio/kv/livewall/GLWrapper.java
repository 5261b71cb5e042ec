/*
 * Optional hook letting rendering run through a GL object that wraps the original, or through the
 * original unchanged.
 */
package ru.alnelio.kv.livewall;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
    /**
     * Wraps a gl interface in another gl interface.
     *
     * @param gl a GL interface that is to be wrapped.
     * @return either the input argument or another GL object that wraps the input argument.
     */
    GL wrap(GL gl);
}
