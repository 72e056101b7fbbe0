// Stand-in of the Hytale server (stubs/, not the game): a connected player; what is sent to the player is
// printed on the console with the player's name.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.PrintStream;
import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final String username;
    private final UUID uuid;
    private final World world;
    private final PrintStream console;
    private final PacketHandler packetHandler = new PacketHandler();
    private Ref<EntityStore> reference;

    public PlayerRef(String username, UUID uuid, World world, PrintStream console) {
        this.username = username;
        this.uuid = uuid;
        this.world = world;
        this.console = console;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public World getWorld() {
        return world;
    }

    /** The player's entity in the world. */
    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public void sendMessage(Message message) {
        console.println("[to " + username + "] " + message);
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** The player's connection. */
    public class PacketHandler {
        public void writeNoCache(Object packet) {
            console.println("[to " + username + "] " + packet);
        }
    }
}
