// Stand-in of the Hytale server (stubs/, not the game): a handle to one entity, invalid once it is removed.
package com.hypixel.hytale.component;

public class Ref<S> {
    private final int id;
    private volatile boolean valid = true;

    Ref(int id) {
        this.id = id;
    }

    /** The entity's number, as the console shows it. */
    public int getId() {
        return id;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
