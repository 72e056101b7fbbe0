// Stand-in of the Hytale server (stubs/, not the game): a rotation in radians.
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    private final float pitch;
    private final float yaw;
    private final float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public Rotation3f(Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }
}
