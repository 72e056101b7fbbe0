// Stand-in of the Hytale server (stubs/, not the game): the worlds of the server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static volatile Universe instance;

    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    /** The newest universe is the one that get() returns. */
    public Universe() {
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }
}
