/*
 * Holds a mutable three-component vector in double precision.
 */
package com.htc.vr.sdk;

public class Vector
{
    public double x;
    public double y;
    public double z;
}
