/*
 * Stand-in for the VR runtime's client plug-in (in its dex/vr.plugin.client.dex, which a JVM cannot
 * load: the dex class loader's parent finds this class here): it counts how often it is applied.
 */
package com.htc.vr.core.plugin;

import java.util.concurrent.atomic.AtomicInteger;

public class VRClientPlugin implements VRPlugin {
    public static final AtomicInteger applied = new AtomicInteger();

    @Override
    public void apply() {
        applied.incrementAndGet();
    }
}
