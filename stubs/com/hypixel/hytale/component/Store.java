// Stand-in of the Hytale server (stubs/, not the game): the entities of one world with their components,
// and the world's resources. Used on the world thread only.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Store<S> {
    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<ComponentType<S, ?>, Object> resources = new HashMap<>();
    private int nextId = 1;

    public Store(S externalData) {
        this.externalData = externalData;
    }

    public S getExternalData() {
        return externalData;
    }

    /** Adds an entity with these components and returns its ref. */
    public Ref<S> addEntity(Map<ComponentType<S, ?>, Object> components) {
        Ref<S> ref = new Ref<>(nextId++);
        entities.put(ref, new HashMap<>(components));
        return ref;
    }

    public void removeEntity(Ref<S> ref, RemoveReason reason) {
        if (entities.remove(ref) != null) {
            ref.invalidate();
        }
    }

    /** The live entities in the order they were added. */
    public List<Ref<S>> getRefs() {
        return new ArrayList<>(entities.keySet());
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void putResource(ComponentType<S, T> type, T resource) {
        resources.put(type, resource);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ComponentType<S, T> type) {
        return (T) resources.get(type);
    }

    /** Hands every entity that has a component of this type to the consumer, as one chunk. */
    public void forEachChunk(ComponentType<S, ?> type, BiConsumer<ArchetypeChunk<S>, CommandBuffer<S>> consumer) {
        List<Ref<S>> refs = new ArrayList<>();
        entities.forEach((ref, components) -> {
            if (components.containsKey(type)) {
                refs.add(ref);
            }
        });
        if (!refs.isEmpty()) {
            consumer.accept(new ArchetypeChunk<>(this, refs), new CommandBuffer<>());
        }
    }
}
