// Stand-in of the Hytale server (stubs/, not the game): a world with a thread of its own, its entity
// store, its game clock and the lookup of players near a point.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joml.Vector3d;

public class World {
    private final String name;
    private final ExecutorService thread;
    private final EntityStore entityStore = new EntityStore(this);

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread worldThread = new Thread(task, "world-" + name);
            worldThread.setDaemon(true);
            return worldThread;
        });
        Store<EntityStore> store = entityStore.getStore();
        store.putResource(WorldTimeResource.getResourceType(), new WorldTimeResource());
        store.putResource(EntityModule.get().getPlayerSpatialResourceType(), new SpatialResource<>(() -> {
            Map<Ref<EntityStore>, Vector3d> players = new HashMap<>();
            store.forEachChunk(PlayerRef.getComponentType(), (chunk, buffer) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    players.put(chunk.getReferenceTo(i),
                            chunk.getComponent(i, TransformComponent.getComponentType()).getPosition());
                }
            });
            return players;
        }));
    }

    public String getName() {
        return name;
    }

    /** Runs the task on the world thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }
}
