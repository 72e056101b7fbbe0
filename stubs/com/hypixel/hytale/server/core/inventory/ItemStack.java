// Stand-in of the Hytale server (stubs/, not the game): a stack of one item.
package com.hypixel.hytale.server.core.inventory;

public class ItemStack {
    private final String itemId;

    public ItemStack(String itemId) {
        this.itemId = itemId;
    }

    public boolean isEmpty() {
        return itemId == null || itemId.isBlank();
    }

    public String getItemId() {
        return itemId;
    }
}
