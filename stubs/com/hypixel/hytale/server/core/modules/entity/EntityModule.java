// Stand-in of the Hytale server (stubs/, not the game): the entity module, reduced to the key of the
// resource that finds players near a point.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    private final ComponentType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialResourceType =
            new ComponentType<>();

    public static EntityModule get() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
        return playerSpatialResourceType;
    }
}
