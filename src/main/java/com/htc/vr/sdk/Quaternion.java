/*
 * Plain rotation quaternion with double components x, y, z and w.
 */
package com.htc.vr.sdk;

@SuppressWarnings("unused")
public class Quaternion {
    public double x;
    public double y;
    public double z;
    public double w;
}
