// Stand-in of the Hytale server (stubs/, not the game): an NPC's role and when it was spawned, in game time.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();

    private final String roleName;
    private final Instant spawnInstant;

    public NPCEntity(String roleName, Instant spawnInstant) {
        this.roleName = roleName;
        this.spawnInstant = spawnInstant;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getRoleName() {
        return roleName;
    }

    public Instant getSpawnInstant() {
        return spawnInstant;
    }
}
