/*
 * Process-wide registry of SCEs keyed by name; the concurrent map lets threads add and look up
 * SCEs without locking.
 */
package com.lanravo.vlink.sce;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered SCEs by name.
 */
public class SceContainer
{
    private static final SceContainer instance = new SceContainer();

    private final ConcurrentHashMap<String, SceObject> sces = new ConcurrentHashMap<String, SceObject>();

    public static SceContainer getInstance()
    {
        return instance;
    }

    public void addSce(SceObject sce)
    {
        // A second SCE with the same name replaces the first.
        sces.put(sce.getSceName(), sce);
    }

    public SceObject getSceObject(String sceName)
    {
        return sces.get(sceName);
    }
}
