// Stand-in of the Hytale server (stubs/, not the game): a world's game clock, which runs 30 times faster
// than real time from the moment the world is made.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

public class WorldTimeResource {
    private static final ComponentType<EntityStore, WorldTimeResource> TYPE = new ComponentType<>();
    private static final int GAME_SECONDS_PER_REAL_SECOND = 30;

    private final long startNanos = System.nanoTime();

    public static ComponentType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return Instant.EPOCH.plusNanos((System.nanoTime() - startNanos) * GAME_SECONDS_PER_REAL_SECOND);
    }
}
