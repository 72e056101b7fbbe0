// Stand-in of the Hytale server (stubs/, not the game): a player's body in the world, with its inventory.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final Inventory inventory;

    public Player(Inventory inventory) {
        this.inventory = inventory;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
