// Stand-in of the Hytale server (stubs/, not the game): the entities of a store that a walk visits.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<S> {
    private final Store<S> store;
    private final List<Ref<S>> refs;

    public ArchetypeChunk(Store<S> store, List<Ref<S>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public <T> T getComponent(int index, ComponentType<S, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public Ref<S> getReferenceTo(int index) {
        return refs.get(index);
    }
}
