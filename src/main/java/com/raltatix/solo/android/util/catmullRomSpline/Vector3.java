package com.raltatix.solo.android.util.catmullRomSpline;

/**
 * Immutable 3D vector used by the Catmull-Rom spline. Every operation returns a new vector, so the
 * control points can be reused after an operation.
 */
public class Vector3 {
    public final double x;
    public final double y;
    public final double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 add(Vector3 other) {
        return new Vector3(x + other.x, y + other.y, z + other.z);
    }

    public Vector3 subtract(Vector3 other) {
        return new Vector3(x - other.x, y - other.y, z - other.z);
    }

    public Vector3 multiply(float factor) {
        return new Vector3(x * factor, y * factor, z * factor);
    }
}
