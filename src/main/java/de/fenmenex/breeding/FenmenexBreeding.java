package de.fenmenex.breeding;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * FenmenexBreeding: manual breeding (using the stick on adults of the same type) AND automatic
 * breeding (non-player breeding between nearby adults) in one plugin.
 *
 * Manual and automatic breeding share the growth scan: babies grow into adults after a
 * configurable growth time. Each mode can be switched off individually in config.json.
 */
public class FenmenexBreeding extends JavaPlugin {

    /** Plugin instance; set in setup(), so commands and events can use INSTANCE directly. */
    private static FenmenexBreeding INSTANCE;

    /** Active configuration; volatile, because several scheduler threads read it. */
    private volatile BreedConfig config = new BreedConfig();
    /** Blacklisted worlds (lowercase, trimmed) - breeding and the scans skip these worlds. */
    private volatile Set<String> blacklistedWorlds = Collections.emptySet();
    /** Automatic breeding gate: disabled as soon as the old FenmenexAutoBreed plugin is found. */
    private volatile boolean autoActive = true;

    /**
     * Breeding data: which adult role breeds into which baby role. Manual breeding only covers
     * the roles registered via registerBoth; automatic breeding uses the whole auto map.
     */
    private final Map<String, String> manualAdultToBaby = new HashMap<>();
    private final Map<String, String> autoAdultToBaby = new HashMap<>();
    /** Reverse lookups (baby -> adult); only the first registration wins (see registerAuto). */
    private final Map<String, String> manualBabyToAdult = new HashMap<>();
    private final Map<String, String> autoBabyToAdult = new HashMap<>();

    /** Pending manual breeding states: player UUID -> animal waiting for its mate. */
    private final ConcurrentHashMap<UUID, PendingBreed> pendingBreeds = new ConcurrentHashMap<>();
    /** Manual cooldowns: "playerUUID:animalType" -> end of cooldown. */
    private final ConcurrentHashMap<String, Long> manualCooldowns = new ConcurrentHashMap<>();
    /** Auto cooldowns: NPC UUID -> end of cooldown (prevents the same pair from breeding twice in a row). */
    private final ConcurrentHashMap<String, Long> autoCooldowns = new ConcurrentHashMap<>();

    /** Periodic tasks, cancelled again in shutdown(). */
    private ScheduledFuture<?> cleanupTask = null;
    private ScheduledFuture<?> growthScanTask = null;
    private ScheduledFuture<?> autoScanTask = null;
    private final Random random = new Random();

    /** Animal waiting for its mate. */
    private static class PendingBreed {
        final String roleName;
        final String baseType;
        final double x, y, z;
        final World world;
        /**
         * Wall-clock milliseconds; the pending state counts as expired after this time.
         */
        final long readyUntil;

        PendingBreed(String roleName, String baseType, double x, double y, double z,
                     World world, long readyUntil) {
            this.roleName = roleName;
            this.baseType = baseType;
            this.x = x;
            this.y = y;
            this.z = z;
            this.world = world;
            this.readyUntil = readyUntil;
        }
    }

    /** Auto-breeding candidate: an adult off cooldown with its position. */
    private static class NPCData {
        final Ref<EntityStore> ref;
        /**
         * The NPC UUID as a string, used as the key in autoCooldowns.
         */
        final String key;
        final double x, y, z;
        final String roleName;

        NPCData(Ref<EntityStore> ref, String key, double x, double y, double z, String roleName) {
            this.ref = ref;
            this.key = key;
            this.x = x;
            this.y = y;
            this.z = z;
            this.roleName = roleName;
        }
    }

    /** Growth candidate: baby whose growth time has elapsed, with spawn data for the adult. */
    private static class GrowthCandidate {
        final Ref<EntityStore> ref;
        final String babyRole;
        final String adultRole;
        final Vector3d position;
        final Rotation3f rotation;

        GrowthCandidate(Ref<EntityStore> ref, String babyRole, String adultRole,
                        Vector3d position, Rotation3f rotation) {
            this.ref = ref;
            this.babyRole = babyRole;
            this.adultRole = adultRole;
            this.position = position;
            this.rotation = rotation;
        }
    }

    public FenmenexBreeding(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /** Registers the damage system for the stick interaction and the /gbreeding command. */
    @Override
    protected void setup() {
        INSTANCE = this;
        loadConfig();
        initBreedingData();
        getEntityStoreRegistry().registerSystem(new BreedingDamageSystem());
        getCommandRegistry().registerCommand(new Root());
    }

    /** Starts the three periodic tasks: pending cleanup (5 s), growth scan and auto scan. */
    @Override
    protected void start() {
        // Detect the old FenmenexAutoBreed plugin: while it is installed, automatic breeding
        // stays off here until the old jar is removed.
        for (PluginBase other : PluginManager.get().getPlugins()) {
            // Matches on a substring of the identifier, and only at start. Any plugin whose
            // identifier contains FenmenexAutoBreed keeps automatic breeding off until the next
            // start, even across reloads.
            if (other != this && other.getIdentifier() != null
                    && other.getIdentifier().toString().contains("FenmenexAutoBreed")) {
                autoActive = false;
                getLogger().atWarning().log("[FenmenexBreeding] The old plugin FenmenexAutoBreed is "
                        + "still installed. It is now part of FenmenexBreeding - please delete the "
                        + "FenmenexAutoBreed jar from the mods folder. Until then the automatic "
                        + "breeding of FenmenexBreeding stays off.");
            }
        }

        // A fixed-rate task that throws is never run again, so every scheduled task catches its
        // own errors.
        cleanupTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                // Expiry is also checked wherever entries are read; this sweep only stops the maps
                // from growing.
                pendingBreeds.entrySet().removeIf(e -> now > e.getValue().readyUntil);
                manualCooldowns.entrySet().removeIf(e -> now > e.getValue());
                autoCooldowns.entrySet().removeIf(e -> now > e.getValue());
            } catch (Exception ignored) {
            }
        }, 5, 5, TimeUnit.SECONDS);

        // Growth scan: each active world's entity store is scanned on the world thread.
        int growthInterval = config.growthScanIntervalSeconds;
        // The interval is read once here and a reload does not reschedule. It must be positive, or
        // scheduleAtFixedRate throws.
        growthScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> forEachActiveWorld(this::scanForMatureBabies),
                growthInterval, growthInterval, TimeUnit.SECONDS);

        // Automatic breeding: scans nearby adults for breeding candidates.
        int autoInterval = config.autoScanIntervalSeconds;
        autoScanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Checked on every run, so a reload that changes autoBreedingEnabled takes effect
            // without a restart.
            if (!autoActive || !config.autoBreedingEnabled) {
                return;
            }
            forEachActiveWorld(this::autoBreedScan);
        }, autoInterval, autoInterval, TimeUnit.SECONDS);
    }

    /** Cancels all tasks and clears the state maps. */
    @Override
    protected void shutdown() {
        if (cleanupTask != null) {
            // cancel(false) does not interrupt a run in progress. World tasks that were already
            // submitted still execute.
            cleanupTask.cancel(false);
        }
        if (growthScanTask != null) {
            growthScanTask.cancel(false);
        }
        if (autoScanTask != null) {
            autoScanTask.cancel(false);
        }
        pendingBreeds.clear();
        manualCooldowns.clear();
        autoCooldowns.clear();
    }

    /**
     * Calls the task on the world thread for every loaded, non-blacklisted world.
     * Blacklist check: matching is case-insensitive against both name variants,
     * see isWorldBlacklisted.
     */
    private void forEachActiveWorld(Consumer<World> task) {
        try {
            Universe.get().getWorlds().forEach((name, world) -> {
                // Both the map key and the world name are tested, so blacklisting either one skips
                // the world.
                if (isWorldBlacklisted(name) || isWorldBlacklisted(world.getName())) {
                    return;
                }
                // The scheduler thread only submits the task; the store is accessed on the world
                // thread.
                world.execute(() -> {
                    // Catching here keeps one world's failure from reaching the scheduler, where
                    // it would end the periodic task for every world.
                    try {
                        task.accept(world);
                    } catch (Exception ignored) {
                    }
                });
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads config.json from the data folder, with the old FenmenexAutoBreed folder's
     * config.json as migration source. Rebuilds the blacklist lookup set.
     */
    private void loadConfig() {
        Path dataDir = getDataDirectory();
        // Migration source: config.json in the old FenmenexAutoBreed data folder.
        Path migrationFile = dataDir.getParent() == null ? null
                : dataDir.getParent().resolve("de.fenmenex_FenmenexAutoBreed").resolve("config.json");
        List<String> messages = new ArrayList<>();
        BreedConfig loaded = BreedConfig.load(dataDir.resolve("config.json"), migrationFile, messages);
        for (String message : messages) {
            getLogger().atWarning().log("[FenmenexBreeding] %s", message);
        }
        // Blacklist lookup set: lowercase + trim.
        Set<String> worlds = new HashSet<>();
        for (String world : loaded.worldBlacklist) {
            if (world != null && !world.trim().isEmpty()) {
                // Trimmed and lowercased with Locale.ROOT to match the lowercase lookup in
                // isWorldBlacklisted.
                worlds.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }
        // Both sets are built in full and then swapped in, so scanning threads never see a
        // half-filled set.
        this.blacklistedWorlds = worlds;
        this.config = loaded;
    }

    /** Blacklist membership test: case-insensitive (set is already lowercase). */
    private boolean isWorldBlacklisted(String name) {
        return name != null && blacklistedWorlds.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Adult-to-baby mapping:
     * - Feran_*: all five feran roles produce the shared baby Feran_Cub.
     * - Bunny/Rabbit: the tamed roles breed manually and automatically; the base roles
     *   breed automatically only.
     * - Mosshorn: the normal and plain variants are separate roles that do NOT breed with
     *   each other; only the tamed variants breed manually.
     */
    private void initBreedingData() {
        // Vanilla base types: only used in automatic breeding.
        registerAuto("Cow", "Cow_Calf");
        registerAuto("Pig", "Pig_Piglet");
        registerAuto("Sheep", "Sheep_Lamb");
        registerAuto("Horse", "Horse_Foal");
        registerAuto("Goat", "Goat_Kid");
        registerAuto("Chicken", "Chicken_Chick");
        registerAuto("Chicken_Desert", "Chicken_Desert_Chick");
        registerAuto("Turkey", "Turkey_Chick");
        registerAuto("Boar", "Boar_Piglet");
        registerAuto("Warthog", "Warthog_Piglet");
        registerAuto("Camel", "Camel_Calf");
        registerAuto("Bison", "Bison_Calf");
        registerAuto("Mouflon", "Mouflon_Lamb");
        registerAuto("Ram", "Ram_Lamb");
        registerAuto("Skrill", "Skrill_Chick");
        registerAuto("Pig_Wild", "Pig_Wild_Piglet");

        // Tamed base types: breedable in both modes (manual via stick, automatic).
        registerBoth("Tamed_Cow", "Tamed_Cow_Calf");
        registerBoth("Tamed_Pig", "Tamed_Pig_Piglet");
        registerBoth("Tamed_Sheep", "Tamed_Sheep_Lamb");
        registerBoth("Tamed_Horse", "Tamed_Horse_Foal");
        registerBoth("Tamed_Goat", "Tamed_Goat_Kid");
        registerBoth("Tamed_Chicken", "Tamed_Chicken_Chick");
        registerBoth("Tamed_Chicken_Desert", "Tamed_Chicken_Desert_Chick");
        registerBoth("Tamed_Turkey", "Tamed_Turkey_Chick");
        registerBoth("Tamed_Boar", "Tamed_Boar_Piglet");
        registerBoth("Tamed_Warthog", "Tamed_Warthog_Piglet");
        registerBoth("Tamed_Camel", "Tamed_Camel_Calf");
        registerBoth("Tamed_Bison", "Tamed_Bison_Calf");
        registerBoth("Tamed_Mouflon", "Tamed_Mouflon_Lamb");
        registerBoth("Tamed_Ram", "Tamed_Ram_Lamb");
        registerBoth("Tamed_Skrill", "Tamed_Skrill_Chick");
        registerBoth("Tamed_Pig_Wild", "Tamed_Pig_Wild_Piglet");

        // Bunny / Rabbit: automatic breeding for the base type, both modes for the tamed type.
        registerAuto("Bunny", "FenmenexBreeding_Bunny_Kit");
        registerBoth("Tamed_Bunny", "FenmenexBreeding_Tamed_Bunny_Kit");
        registerAuto("Rabbit", "FenmenexBreeding_Rabbit_Kit");
        registerBoth("Tamed_Rabbit", "FenmenexBreeding_Tamed_Rabbit_Kit");

        // Mosshorn: variants only breed with their own type; tamed variants also breed manually.
        registerAuto("Mosshorn", "FenmenexBreeding_Mosshorn_Calf");
        registerAuto("Mosshorn_Plain", "FenmenexBreeding_Mosshorn_Plain_Calf");
        registerBoth("Tamed_Mosshorn", "FenmenexBreeding_Tamed_Mosshorn_Calf");
        registerBoth("Tamed_Mosshorn_Plain", "FenmenexBreeding_Tamed_Mosshorn_Plain_Calf");

        // Feran: all five roles produce the shared Feran_Cub (automatic breeding only);
        // the cub grows into the first registered role.
        registerAuto("Feran_Civilian", "Feran_Cub");
        registerAuto("Feran_Burrower", "Feran_Cub");
        registerAuto("Feran_Sharptooth", "Feran_Cub");
        registerAuto("Feran_Longtooth", "Feran_Cub");
        registerAuto("Feran_Windwalker", "Feran_Cub");

        // Kweebec adults share one youngling role; the broodmother has its own young
        // (automatic breeding only).
        registerAuto("Kweebec_Sapling", "Template_Kweebec_Youngling");
        registerAuto("Kweebec_Razorleaf", "Template_Kweebec_Youngling");
        registerAuto("Kweebec_Sproutling", "Template_Kweebec_Youngling");
        registerAuto("Kweebec_Elder", "Template_Kweebec_Youngling");
        registerAuto("Dungeon_Scarak_Broodmother", "Dungeon_Scarak_Broodmother_Young");
    }

    /** Registers for automatic breeding only (first registration of a baby type wins). */
    private void registerAuto(String adult, String baby) {
        // A later call for the same adult replaces its baby.
        autoAdultToBaby.put(adult, baby);
        // First registration wins: Feran_Cub grows into Feran_Civilian, and
        // Template_Kweebec_Youngling into Kweebec_Sapling.
        autoBabyToAdult.putIfAbsent(baby, adult);
    }

    /** Registers for both manual and automatic breeding (same first-wins rule for baby types). */
    private void registerBoth(String adult, String baby) {
        registerAuto(adult, baby);
        manualAdultToBaby.put(adult, baby);
        // Every manual baby is also in the auto map with the same adult, so the manual reverse map
        // only decides growth when automatic breeding is off.
        manualBabyToAdult.putIfAbsent(baby, adult);
    }

    /**
     * Target adult for a baby role, or null if the baby does not grow into anything.
     * Automatic baby types take priority when automatic breeding is active; otherwise the baby
     * grows by the manual rules (if manual breeding is on).
     */
    @Nullable
    private String growthTarget(String babyRole) {
        // One snapshot, so both flags come from the same config even if a reload swaps it in the
        // meantime.
        BreedConfig config = this.config;
        if (config.autoBreedingEnabled && autoActive) {
            String target = autoBabyToAdult.get(babyRole);
            if (target != null) {
                return target;
            }
        }
        // When automatic breeding is inactive and manual breeding is off, no baby grows, tamed
        // ones included.
        if (!config.manualBreedingEnabled) {
            return null;
        }
        // Only tamed babies are in this map, so with automatic breeding inactive, untamed babies
        // such as Cow_Calf stay babies.
        return manualBabyToAdult.get(babyRole);
    }

    /**
     * Catches breeding-stick hits on adult NPCs and converts them into a breeding signal instead
     * of real damage. Runs in the filter damage group.
     */
    public class BreedingDamageSystem extends EntityEventSystem<EntityStore, Damage> {
        public BreedingDamageSystem() {
            super(Damage.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            BreedConfig config = FenmenexBreeding.this.config;
            // Manual breeding off: the stick behaves exactly like vanilla.
            if (!config.manualBreedingEnabled) {
                return;
            }

            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) {
                return;
            }
            Ref<EntityStore> attackerRef = ((Damage.EntitySource) source).getRef();

            if (attackerRef == null || !attackerRef.isValid()) {
                return;
            }

            // Both components are needed: PlayerRef for the UUID and messages, Player for the
            // inventory. Hits from non-player attackers end here.
            PlayerRef attackerPlayerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
            if (attackerPlayerRef == null) {
                return;
            }

            Player player = store.getComponent(attackerRef, Player.getComponentType());
            if (player == null) {
                return;
            }

            Inventory inv = player.getInventory();
            if (inv == null) {
                return;
            }

            ItemStack heldStack = inv.getActiveHotbarItem();
            if (heldStack == null || heldStack.isEmpty()) {
                return;
            }

            String heldItemId = heldStack.getItemId();
            // Substring match: any item id that contains the configured breedingItem text counts
            // as the stick.
            if (heldItemId == null || !heldItemId.contains(config.breedingItem)) {
                return;
            }

            NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npc == null) {
                return;
            }

            String roleName = npc.getRoleName();
            // Only adults with a manual breeding mapping react to the stick.
            if (roleName == null || !manualAdultToBaby.containsKey(roleName)) {
                return;
            }

            World world = store.getExternalData().getWorld();
            if (world == null || isWorldBlacklisted(world.getName())) {
                return;
            }

            // Cancel the damage: the hit is only a breeding signal.
            damage.setCancelled(true);
            damage.setAmount(0f);

            TransformComponent transform = chunk
                    .getComponent(index, TransformComponent.getComponentType());
            if (transform == null) {
                return;
            }
            Vector3d pos = transform.getPosition();

            processBreeding(attackerPlayerRef, roleName, pos, world, store);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            // The query does no filtering; the NPC and role checks in handle do.
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }
    }

    /**
     * Core breeding logic, pairing by "hit different animals".
     * Order: cooldown, second hit on a ready mate, range check, breeding, new pending state.
     * Sends feedback messages to the player.
     */
    private void processBreeding(PlayerRef playerRef, String roleName, Vector3d pos, World world,
                                 Store<EntityStore> store) {
        BreedConfig config = this.config;
        UUID playerUUID = playerRef.getUuid();
        // replace drops every "Tamed_" in the name. Tamed_Cow gives Cow and Tamed_Mosshorn_Plain
        // gives Mosshorn_Plain, so the two mosshorn variants keep separate base types and never
        // pair.
        String baseType = roleName.replace("Tamed_", "");
        // Example key "<player uuid>:Cow": one cooldown per player and base type, independent of
        // the player's other types.
        String cooldownKey = playerUUID + ":" + baseType;

        // 1. Cooldown active? Cooldowns are per player and animal type.
        Long cooldownEnd = manualCooldowns.get(cooldownKey);
        if (cooldownEnd != null && System.currentTimeMillis() < cooldownEnd) {
            playerRef.sendMessage(Message.raw("You can breed " + baseType + " again in " +
                    ((cooldownEnd - System.currentTimeMillis()) / 1000) + "s."));
            return;
        }

        // 2. Second hit on a ready mate? Same type (baseType), same world and within ready duration.
        PendingBreed pending = pendingBreeds.get(playerUUID);
        boolean readyToBreed = pending != null
                && pending.baseType.equals(baseType)
                && pending.world == world
                && System.currentTimeMillis() < pending.readyUntil;

        if (readyToBreed) {
            // Horizontal distance only.
            double dx = pos.x() - pending.x;
            double dz = pos.z() - pending.z;
            double distance = Math.sqrt(dx * dx + dz * dz);

            // 2a. Hitting the same animal again is not pairing.
            if (distance < 1.0) {
                playerRef.sendMessage(Message.raw("This " + baseType + " is already ready! " +
                        "Hit a DIFFERENT " + baseType + " nearby."));
                return;
            }

            // 2b. Range check: breed only if the gap is small enough.
            if (distance <= config.mateRange) {
                pendingBreeds.remove(playerUUID);
                // The cooldown starts at the moment of breeding, not when the baby actually
                // spawns.
                manualCooldowns.put(cooldownKey,
                        System.currentTimeMillis() + config.manualCooldownSeconds * 1000L);

                // The baby spawns at the midpoint of the two parents: parents at x = 10 and x = 14
                // give x = 12.
                double midX = (pending.x + pos.x()) / 2;
                double midY = (pending.y + pos.y()) / 2;
                double midZ = (pending.z + pos.z()) / 2;
                // Baby role of the hit adult.
                String babyRole = manualAdultToBaby.get(roleName);
                if (babyRole == null) {
                    return;
                }

                spawnHeartsAtPosition(pending.x, pending.y + 1.5, pending.z, store);
                spawnHeartsAtPosition(pos.x(), pos.y() + 1.5, pos.z(), store);
                playerRef.sendMessage(Message.raw("Breeding successful! A baby " + baseType +
                        " will be born shortly!"));
                // Spawn later on the world thread, outside the damage handling.
                world.execute(() -> {
                    try {
                        spawnBaby(store, babyRole, midX, midY, midZ);
                        spawnHeartsAtPosition(midX, midY + 1.0, midZ, store);
                    } catch (Exception ignored) {
                    }
                });
                return;
            }

            // 2c. Too far away: send feedback; the hit animal becomes the new pending animal.
            playerRef.sendMessage(Message.raw("The other " + baseType + " is too far away! " +
                    "(max " + (int) config.mateRange + " blocks)"));
            // The rejected hit still restarts the ready timer, with this animal as the new anchor.
            long readyUntil = System.currentTimeMillis() + config.readyDurationSeconds * 1000L;
            pendingBreeds.put(playerUUID, new PendingBreed(
                    roleName, baseType, pos.x(), pos.y(), pos.z(), world, readyUntil));
            return;
        }

        // 3. First hit (or switching animal type): become the new pending animal and await the mate.
        long readyUntil = System.currentTimeMillis() + config.readyDurationSeconds * 1000L;
        pendingBreeds.put(playerUUID,
                new PendingBreed(roleName, baseType, pos.x(), pos.y(), pos.z(), world, readyUntil));

        spawnHeartsAtPosition(pos.x(), pos.y() + 1.5, pos.z(), store);

        playerRef.sendMessage(Message.raw(baseType + " is ready to mate! " +
                "Hit another " + baseType + " with the stick within " + config.readyDurationSeconds + "s."));
    }

    /**
     * Spawns a single baby with a random yaw slightly above the given position; returns null
     * for an unknown role.
     */
    @Nullable
    private Pair<Ref<EntityStore>, NPCEntity> spawnBaby(Store<EntityStore> store, String babyRole,
                                                        double x, double y, double z) {
        NPCPlugin npcPlugin = NPCPlugin.get();
        int roleIndex = npcPlugin.getIndex(babyRole);
        // A negative index means the NPC plugin has no role with this name.
        if (roleIndex < 0) {
            return null;
        }
        // Slightly above the given height: y = 64.0 spawns at 64.1.
        Vector3d babyPos = new Vector3d(x, y + 0.1, z);
        // Random yaw in [0, 2π) radians; pitch and roll are zero.
        Rotation3f rotation = new Rotation3f(0f, (float) (random.nextDouble() * Math.PI * 2), 0f);
        return npcPlugin.spawnEntity(store, roleIndex, babyPos, rotation, null, null);
    }

    /**
     * Automatic breeding scan of one world.
     * Collects all adults with a known auto mapping in the entity store, groups them into
     * 32x32 block cells, pairs them within each cell and lets eligible pairs breed (range,
     * per-species limit, cooldown and breed chance).
     */
    private void autoBreedScan(World world) {
        BreedConfig config = this.config;
        Store<EntityStore> store = world.getEntityStore().getStore();
        double maxBreedDistance = config.autoMaxBreedDistance;
        // Percent to fraction: 25 becomes 0.25, and a roll of 0.25 or more then fails.
        double breedChance = config.autoBreedChancePercent / 100.0;

        // Adults with a known auto mapping, grouped into 32x32 block cells.
        Map<String, List<NPCData>> cellAdults = new HashMap<>();
        // All relevant entities (babies and adults) per species group, for the per-group limit.
        // Breed group: Tamed_X counts together with X.
        Map<String, List<double[]>> speciesCounts = new HashMap<>();

        store.forEachChunk(NPCEntity.getComponentType(), (archetypeChunk, buffer) -> {
            for (int i = 0; i < archetypeChunk.size(); i++) {
                NPCEntity npc = archetypeChunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) {
                    continue;
                }
                String roleName = npc.getRoleName();
                if (roleName == null) {
                    continue;
                }

                // Babies count toward the limit of their adult's group, but never breed.
                String adultRole = autoBabyToAdult.get(roleName);
                if (adultRole != null) {
                    TransformComponent transform = archetypeChunk
                            .getComponent(i, TransformComponent.getComponentType());
                    if (transform != null) {
                        Vector3d pos = transform.getPosition();
                        speciesCounts.computeIfAbsent(breedGroup(adultRole), k -> new ArrayList<>()).add(
                                new double[]{pos.x(), pos.y(), pos.z()});
                    }
                    continue;
                }
                // Adults count toward the limit too and become candidates when off cooldown.
                if (autoAdultToBaby.containsKey(roleName)) {
                    TransformComponent transform = archetypeChunk
                            .getComponent(i, TransformComponent.getComponentType());
                    if (transform != null) {
                        Vector3d pos = transform.getPosition();
                        String group = breedGroup(roleName);
                        speciesCounts.computeIfAbsent(group, k -> new ArrayList<>()).add(
                                new double[]{pos.x(), pos.y(), pos.z()});

                        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(i);
                        if (ref != null && ref.isValid()) {
                            UUIDComponent uuidComp = archetypeChunk.getComponent(i, UUIDComponent.getComponentType());
                            if (uuidComp != null && uuidComp.getUuid() != null) {
                                String key = uuidComp.getUuid().toString();
                                Long expires = autoCooldowns.get(key);
                                // Adults on cooldown were already counted for the limit above;
                                // they are only kept out of the candidate lists.
                                if (expires == null || System.currentTimeMillis() >= expires) {
                                    // Floor rather than a plain cast keeps negative coordinates in
                                    // their own cell. For x = -5, floor(-5 / 32.0) is -1, while
                                    // (int) (-5 / 32.0) would be 0 and would merge it with x =
                                    // 0..31. Adults on opposite sides of a cell border never pair
                                    // in a scan.
                                    int cellX = (int) Math.floor(pos.x() / 32.0);
                                    int cellZ = (int) Math.floor(pos.z() / 32.0);
                                    // The breed group is part of the key, so a list only holds
                                    // adults of one group. Tamed_X and X can still pair with each
                                    // other, and the baby then follows the role of a, the earlier
                                    // one in the list.
                                    cellAdults.computeIfAbsent(cellX + ":" + cellZ + ":" + group,
                                            k -> new ArrayList<>()).add(new NPCData(
                                            ref, key, pos.x(), pos.y(), pos.z(), roleName));
                                }
                            }
                        }
                    }
                }
            }
        });

        double limRadiusSq = config.autoCheckRadius * config.autoCheckRadius;
        int limit = config.autoMaxSameTypeInRadius;

        for (List<NPCData> cell : cellAdults.values()) {
            if (cell.size() < 2) {
                continue;
            }
            // At most one pair breeds per cell and scan.
            boolean paired = false;
            for (int i = 0; i < cell.size() - 1 && !paired; i++) {
                NPCData a = cell.get(i);
                for (int j = i + 1; j < cell.size() && !paired; j++) {
                    NPCData b = cell.get(j);
                    double abx = a.x - b.x;
                    double aby = a.y - b.y;
                    double abz = a.z - b.z;
                    // Full 3D distance here, unlike the horizontal-only check in manual breeding.
                    if (Math.sqrt(abx * abx + aby * aby + abz * abz)
                            > maxBreedDistance) {
                        continue;
                    }
                    // Breed chance check.
                    if (random.nextDouble() >= breedChance) {
                        continue;
                    }
                    // Per-species limit: count the group's entities around the pair middle.
                    // Without counts for the group, breeding proceeds.
                    double cx = (a.x + b.x) / 2;
                    double cy = (a.y + b.y) / 2;
                    double cz = (a.z + b.z) / 2;
                    List<double[]> counts = speciesCounts.get(breedGroup(a.roleName));
                    if (counts != null) {
                        int near = 0;
                        for (double[] e : counts) {
                            double ex = e[0] - cx;
                            double ey = e[1] - cy;
                            double ez = e[2] - cz;
                            // The count covers babies, adults on cooldown and the pair itself.
                            // When autoCheckRadius is at least half of autoMaxBreedDistance, both
                            // parents lie inside the radius, so a limit of 6 leaves room for four
                            // others. The loop stops as soon as the limit is reached.
                            if (ex * ex + ey * ey + ez * ez <= limRadiusSq && ++near >= limit) {
                                break;
                            }
                        }
                        // Because near starts at 0, a limit of zero or less skips every pair whose
                        // group has any entry.
                        if (near >= limit) {
                            continue;
                        }
                    }
                    autoBreedPair(store, a, b);
                    paired = true;
                }
            }
        }
    }

    /**
     * Breed group for the per-species limit: Tamed_X and X count together.
     */
    private static String breedGroup(String roleName) {
        return roleName.startsWith("Tamed_") ? roleName.substring("Tamed_".length()) : roleName;
    }

    /**
     * Carries out an automatic breeding: cooldown for both parents, baby at the pair middle,
     * hearts above both parents and above the baby.
     */
    private void autoBreedPair(Store<EntityStore> store, NPCData a, NPCData b) {
        BreedConfig config = this.config;
        String babyRole = autoAdultToBaby.get(a.roleName);
        if (babyRole == null) {
            return;
        }
        // Both parents get the same end time, keyed by NPC UUID. Either parent stays out of the
        // candidate lists until that time has passed.
        long cooldownEnd = System.currentTimeMillis() + config.autoCooldownSeconds * 1000L;
        autoCooldowns.put(a.key, cooldownEnd);
        autoCooldowns.put(b.key, cooldownEnd);

        double midX = (a.x + b.x) / 2;
        double midY = (a.y + b.y) / 2;
        double midZ = (a.z + b.z) / 2;

        Pair<Ref<EntityStore>, NPCEntity> spawned = spawnBaby(store, babyRole, midX, midY, midZ);
        if (spawned == null) {
            return;
        }

        spawnHeartsAtPosition(a.x, a.y + 1.5, a.z, store);
        spawnHeartsAtPosition(b.x, b.y + 1.5, b.z, store);
        spawnHeartsAtPosition(midX, midY + 1.0, midZ, store);
    }

    /**
     * Grows babies of one world into adults once their configured game-time growth is up:
     * the baby is removed and the adult spawned at its position and rotation.
     */
    private void scanForMatureBabies(World world) {
        BreedConfig config = this.config;
        // With both modes off no baby has a growth target, so the whole scan is skipped.
        if (!config.manualBreedingEnabled && !(config.autoBreedingEnabled && autoActive)) {
            return;
        }
        Store<EntityStore> store = world.getEntityStore().getStore();
        Instant now = store.getResource(WorldTimeResource.getResourceType()).getGameTime();
        long growthSeconds = config.growthTimeGameSeconds;

        List<GrowthCandidate> candidates = new ArrayList<>();
        // This pass only collects candidates. Removal and spawning happen after the loop, so the
        // chunks are not changed while they are being walked.
        store.forEachChunk(NPCEntity.getComponentType(), (archetypeChunk, buffer) -> {
            for (int i = 0; i < archetypeChunk.size(); i++) {
                NPCEntity npc = archetypeChunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) {
                    continue;
                }

                String babyRole = npc.getRoleName();
                if (babyRole == null) {
                    continue;
                }

                // Growth target according to the current config (automatic types win when
                // automatic breeding is active, otherwise the manual rules apply).
                String adultRole = growthTarget(babyRole);
                if (adultRole == null) {
                    continue;
                }

                // Without a spawn instant the age is unknown.
                Instant spawnInstant = npc.getSpawnInstant();
                if (spawnInstant == null) {
                    continue;
                }

                // Measured in game time. With a growth time of 1200 game seconds, a baby spawned
                // at game time T grows on the first scan at or after T + 1200.
                if (Duration.between(spawnInstant, now).getSeconds() < growthSeconds) {
                    continue;
                }

                Ref<EntityStore> ref = archetypeChunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) {
                    continue;
                }

                TransformComponent transform = archetypeChunk.getComponent(i,
                        TransformComponent.getComponentType());
                if (transform == null) {
                    continue;
                }

                // Position and rotation are copied because the baby is removed before the adult
                // spawns, and the adult takes these values over.
                candidates.add(new GrowthCandidate(ref, babyRole, adultRole,
                        new Vector3d(transform.getPosition()), new Rotation3f(transform.getRotation())));
            }
        });

        for (GrowthCandidate candidate : candidates) {
            // Re-check validity: the entity may have been deleted since the scan.
            if (!candidate.ref.isValid()) {
                continue;
            }

            NPCPlugin npcPlugin = NPCPlugin.get();
            int adultRoleIndex = npcPlugin.getIndex(candidate.adultRole);
            if (adultRoleIndex < 0) {
                continue;
            }

            store.removeEntity(candidate.ref, RemoveReason.REMOVE);

            Pair<Ref<EntityStore>, NPCEntity> spawned = npcPlugin.spawnEntity(
                    store, adultRoleIndex, candidate.position, candidate.rotation, null, null);
            // Hearts only when the adult spawned.
            if (spawned != null) {
                spawnHeartsAtPosition(candidate.position.x(), candidate.position.y() + 1.0,
                        candidate.position.z(), store);
            }
        }
    }

    /**
     * Sends the "Hearts" particle system to all players within 75 blocks; errors are ignored.
     */
    private void spawnHeartsAtPosition(double x, double y, double z, Store<EntityStore> store) {
        try {
            SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial = store
                    .getResource(EntityModule.get().getPlayerSpatialResourceType());
            List<Ref<EntityStore>> nearbyPlayers = SpatialResource.getThreadLocalReferenceList();
            // Radius of 75 blocks around the heart position, not around the entity.
            playerSpatial.getSpatialStructure().collect(new Vector3d(x, y, z), 75.0, nearbyPlayers);

            // A single packet object is built once and written to every nearby player.
            SpawnParticleSystem packet = new SpawnParticleSystem("Hearts", new Position(x, y, z),
                    (Direction) null, 1.0F, null, 0.0F);

            ComponentType<EntityStore, PlayerRef> playerRefType = PlayerRef.getComponentType();
            for (Ref<EntityStore> ref : nearbyPlayers) {
                // References in the spatial list can be stale, so each one is checked before use.
                if (!ref.isValid()) {
                    continue;
                }
                PlayerRef playerRef = store.getComponent(ref, playerRefType);
                if (playerRef != null) {
                    playerRef.getPacketHandler().writeNoCache(packet);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** One-line status summary for commands and reload feedback. */
    private String statusLine() {
        BreedConfig config = this.config;
        return "Manual breeding (stick): " + (config.manualBreedingEnabled ? "on" : "off")
                + " | Automatic breeding: " + (!config.autoBreedingEnabled ? "off"
                : autoActive ? "on" : "off (old FenmenexAutoBreed jar still installed)")
                + " | World blacklist: " + (blacklistedWorlds.isEmpty()
                ? "(none)" : String.join(", ", blacklistedWorlds));
    }

    /** /gbreeding root: shows help, status and the reload sub-command. */
    public static class Root extends CommandBase {
        public Root() {
            super("gbreeding", "FenmenexBreeding commands");
            // Anyone may run the root command for help and status; reload checks its own
            // permission.
            requireNoPermission();
            addAliases("gautobreed");
            addSubCommand(new ReloadCmd());
        }

        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            context.sendMessage(Message.raw("/gbreeding reload - reload config.json (OP)"));
            // INSTANCE is only set in setup(), so this guards against use before setup.
            if (INSTANCE != null) {
                context.sendMessage(Message.raw(INSTANCE.statusLine()));
            }
        }
    }

    /**
     * /gbreeding reload - reloads config.json; scan interval changes only apply after a restart.
     */
    public static class ReloadCmd extends AbstractPlayerCommand {
        public ReloadCmd() {
            super("reload", "Reload config.json (OP)");
            requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Same guard as in Root: without INSTANCE there is no config to reload.
            if (INSTANCE == null) {
                return;
            }
            // Only players holding the '*' permission may reload.
            if (!PermissionsModule.get().hasPermission(playerRef.getUuid(), "*")) {
                context.sendMessage(Message.raw("You do not have permission to use this command!"));
                return;
            }
            // Only the config and blacklist are replaced. Pending states and cooldowns survive,
            // and the scan intervals stay as scheduled at start.
            INSTANCE.loadConfig();
            context.sendMessage(Message.raw("FenmenexBreeding config reloaded. "
                    + INSTANCE.statusLine() + " (scan interval changes apply after restart)"));
        }
    }
}
