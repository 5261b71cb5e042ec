/*
 * Static bridge to the native engine; every call but initAssetManager names the target instance by
 * id. The wallpaper engine calls create, then setProperty and init, start, step once per frame,
 * pause and finally destroy.
 */
package ru.alnelio.kv.livewall;

public class GlToJniLib {

    public static native void touch(int instanceID, int pointerId, float x, float y, int event_id, boolean primary);
    public static native boolean isRunning(int instanceID);

    public static native void create(int instanceID);

    public static native void init(int instanceID, int width, int height);

	public static native void deInitializeScreen(int instanceID);

	public static native void step(int instanceID);

	public static native void destroy(int instanceID);

	public static native void initAssetManager();

	public static native void moveCamera(int instanceID, float offset);

	public static native void setProperty(int instanceID, String name, String value);

    public static native void pause(int instanceID);

    public static native void start(int instanceID);
}
