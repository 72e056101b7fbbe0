// Stand-in of the Hytale server (stubs/, not the game): a position in a packet.
package com.hypixel.hytale.protocol;

import java.util.Locale;

public class Position {
    private final double x;
    private final double y;
    private final double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", x, y, z);
    }
}
