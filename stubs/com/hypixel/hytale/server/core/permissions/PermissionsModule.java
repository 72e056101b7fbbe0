// Stand-in of the Hytale server (stubs/, not the game): a player either holds "*" (an operator, who holds
// every permission) or nothing.
package com.hypixel.hytale.server.core.permissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public void addOperator(UUID player) {
        operators.add(player);
    }

    public boolean hasPermission(UUID player, String permission) {
        return operators.contains(player);
    }
}
