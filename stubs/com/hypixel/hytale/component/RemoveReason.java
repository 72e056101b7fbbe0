// Stand-in of the Hytale server (stubs/, not the game): why an entity is removed.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
