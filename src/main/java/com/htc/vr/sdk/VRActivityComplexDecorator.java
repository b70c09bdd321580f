package com.htc.vr.sdk;

import android.app.Activity;

/**
 * The decorator of a VR activity: user validation is enabled, the server is started with
 * validation, and a finish request from the server is left to the listener.
 *
 * <p>Built while the owner Activity is still being constructed, so it binds nothing here; the
 * service is bound in {@link #onCreate(android.os.Bundle)}.</p>
 */
public class VRActivityComplexDecorator extends VRActivityDecorator {
    public VRActivityComplexDecorator(Activity owner) {
        // true turns on user validation in the base decorator; nothing else happens while the
        // owner is under construction.
        super(owner, true);
    }
}
