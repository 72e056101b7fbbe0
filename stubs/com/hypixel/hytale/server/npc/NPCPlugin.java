// Stand-in of the Hytale server (stubs/, not the game): knows the NPC roles and spawns NPCs. A role is
// known when it is in the plain list below or a loaded plugin ships it as Server/NPC/Roles/<Role>.json.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;

public class NPCPlugin {
    /** Roles of the game that come in a wild and a tamed form (Tamed_ before the name). */
    private static final String TAMEABLE_ROLES = "Cow Cow_Calf Pig Pig_Piglet Sheep Sheep_Lamb Horse Horse_Foal"
            + " Goat Goat_Kid Chicken Chicken_Chick Chicken_Desert Chicken_Desert_Chick Turkey Turkey_Chick"
            + " Boar Boar_Piglet Warthog Warthog_Piglet Camel Camel_Calf Bison Bison_Calf Mouflon Mouflon_Lamb"
            + " Ram Ram_Lamb Skrill Skrill_Chick Pig_Wild Pig_Wild_Piglet Bunny Rabbit Mosshorn Mosshorn_Plain";
    /** Roles of the game that come in one form only. */
    private static final String OTHER_ROLES = "Feran_Civilian Feran_Burrower Feran_Sharptooth Feran_Longtooth"
            + " Feran_Windwalker Feran_Cub Kweebec_Sapling Kweebec_Razorleaf Kweebec_Sproutling Kweebec_Elder"
            + " Template_Kweebec_Youngling Dungeon_Scarak_Broodmother Dungeon_Scarak_Broodmother_Young";
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<String> roles = new ArrayList<>();

    private NPCPlugin() {
        for (String role : TAMEABLE_ROLES.split(" ")) {
            roles.add(role);
            roles.add("Tamed_" + role);
        }
        roles.addAll(List.of(OTHER_ROLES.split(" ")));
    }

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** The role's index, or -1 for an unknown role. */
    public synchronized int getIndex(String role) {
        if (!roles.contains(role) && PluginManager.get().getPlugins().stream().anyMatch(
                plugin -> plugin.getClass().getResource("/Server/NPC/Roles/" + role + ".json") != null)) {
            roles.add(role);
        }
        return roles.indexOf(role);
    }

    /** Spawns an NPC of the role; its spawn instant is the world's game time. */
    public synchronized Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex,
                                                                   Vector3d position, Rotation3f rotation,
                                                                   Object model, Object onSpawned) {
        NPCEntity npc = new NPCEntity(roles.get(roleIndex),
                store.getResource(WorldTimeResource.getResourceType()).getGameTime());
        Ref<EntityStore> ref = store.addEntity(Map.of(
                NPCEntity.getComponentType(), npc,
                TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation),
                UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID())));
        return Pair.of(ref, npc);
    }
}
