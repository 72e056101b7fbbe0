// Stand-in of the Hytale server (stubs/, not the game): the packet that shows a particle system to a player.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public class SpawnParticleSystem {
    private final String particleSystemId;
    private final Position position;

    /** Only the id and the position are shown; the rest is not drawn by the stand-in. */
    public SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale,
                               Object color, float startTime) {
        this.particleSystemId = particleSystemId;
        this.position = position;
    }

    @Override
    public String toString() {
        return "SpawnParticleSystem " + particleSystemId + " at " + position;
    }
}
