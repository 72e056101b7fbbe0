// Stand-in of the Hytale server (stubs/, not the game): a system that handles one kind of event on an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public abstract class EntityEventSystem<S, E> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<S> chunk, Store<S> store,
                                CommandBuffer<S> commandBuffer, E event);

    public abstract Query<S> getQuery();

    public abstract Set<Dependency<S>> getDependencies();

    public abstract SystemGroup<S> getGroup();
}
