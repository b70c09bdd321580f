/*
 * Plain holder for one tracked pose: rotation, translation, velocities and accelerations.
 */
package com.htc.vr.sdk;

@SuppressWarnings("unused")
public class Pose {
    public Vector angularAcceleration;
    public Vector angularVelocity;
    public Quaternion rotation;
    public Vector translation;
    public Vector linearAcceleration;
    public Vector linearVelocity;
}
