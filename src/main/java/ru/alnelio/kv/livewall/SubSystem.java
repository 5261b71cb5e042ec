/*
 * Background worker an engine starts with its instance id and later finishes.
 */
package ru.alnelio.kv.livewall;

public interface SubSystem {
    public abstract void finish();
    public abstract void start(int instanceId);
}
