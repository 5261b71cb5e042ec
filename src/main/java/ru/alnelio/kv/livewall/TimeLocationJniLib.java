/*
 * Static native setters feeding time, position and sensor vectors into the engine instance chosen
 * by id; setTime and setTimeLocal share one broken-down signature from year down to millisecond.
 */
package ru.alnelio.kv.livewall;

public class TimeLocationJniLib {
	public static native void setLocation(int instanceID, double longitude, double latitude);
	public static native void setTime(int instanceID, int year, int month, int day, int hour, int minute, int second, int millisecond);
	public static native void setTimeLocal(int instanceID, int year, int month, int day, int hour, int minute, int second, int millisecond);
	public static native void setGyroscopeVector(int instanceID, float x, float y, float z);
	public static native void setAngleVector(int instanceID, float x, float y, float z);
	public static native void setGravityVector(int instanceID ,float x, float y, float z);
	public static native void setOrientationVector(int instanceID ,float x, float y, float z);
}
