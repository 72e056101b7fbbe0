// Stand-in of the Hytale server (stubs/, not the game): an inventory, reduced to the item in hand.
package com.hypixel.hytale.server.core.inventory;

public class Inventory {
    private final ItemStack activeHotbarItem;

    public Inventory(ItemStack activeHotbarItem) {
        this.activeHotbarItem = activeHotbarItem;
    }

    public ItemStack getActiveHotbarItem() {
        return activeHotbarItem;
    }
}
