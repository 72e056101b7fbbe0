// Stand-in of the Hytale server (stubs/, not the game): the server's main and its console. It loads every
// plugin whose manifest.json is on the class path, runs it in one world named "default" and reads console
// lines that stand in for what players do in the game.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joml.Vector3d;

public class HytaleServer {
    /** The scheduler that plugins run their periodic tasks on. */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private static final String USAGE = "Console lines: npc <role> <x> <y> <z> | player <name> <item> <x> <y> <z> [op]"
            + " | hit <player> <id> | /<command> [args] | as <player> /<command> [args] | list | wait <seconds> | stop";

    private final PrintStream console;
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World("default");
    private final Store<EntityStore> store = world.getEntityStore().getStore();
    private final Map<String, PlayerRef> players = new HashMap<>();

    /** Loads the plugins, with their data directories under root/mods, and runs setup() on all, then start(). */
    public HytaleServer(Path root, ClassLoader loader, PrintStream console) throws Exception {
        this.console = console;
        new Universe().getWorlds().put(world.getName(), world);
        pluginManager.load(loader, root.resolve("mods"), console);
        pluginManager.setupAll();
        pluginManager.startAll();
        pluginManager.getPlugins().forEach(plugin -> console.println("Started plugin " + plugin.getIdentifier()));
    }

    /** Runs in the current folder and reads console lines until stop or the end of input. */
    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(""), HytaleServer.class.getClassLoader(), System.out);
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
    }

    /** Runs one console line; when it returns, the world thread has done what the line asked of it. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "npc" -> spawnNpc(words[1], position(words, 2));
                case "player" -> addPlayer(words);
                case "hit" -> hit(player(words[1]), Integer.parseInt(words[2]));
                case "as" -> command(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "list" -> onWorld(this::list);
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                default -> command(null, line.trim());
            }
            onWorld(() -> { });
        } catch (NoSuchElementException e) {
            console.println(e.getMessage());
        } catch (Exception e) {
            console.println("Cannot run '" + line.trim() + "'. " + USAGE);
        }
    }

    /** Shuts the plugins down. */
    public void stop() {
        pluginManager.shutdownAll();
        console.println("Server stopped");
    }

    private void onWorld(Runnable task) {
        CompletableFuture.runAsync(task, world::execute).join();
    }

    private static Vector3d position(String[] words, int from) {
        return new Vector3d(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]));
    }

    private PlayerRef player(String name) {
        PlayerRef player = players.get(name);
        if (player == null) {
            throw new NoSuchElementException("No player named " + name);
        }
        return player;
    }

    private void spawnNpc(String role, Vector3d position) {
        onWorld(() -> {
            NPCPlugin npcPlugin = NPCPlugin.get();
            int index = npcPlugin.getIndex(role);
            if (index < 0) {
                console.println("Unknown role " + role);
                return;
            }
            Ref<EntityStore> ref = npcPlugin.spawnEntity(store, index, position, new Rotation3f(0f, 0f, 0f), null, null)
                    .first();
            console.println("npc " + ref.getId() + " " + role);
        });
    }

    private void addPlayer(String[] words) {
        // Each player gets a new random UUID, so an operator made with op stays one only for this
        // run; in the game a player keeps one UUID across joins.
        PlayerRef player = new PlayerRef(words[1], UUID.randomUUID(), world, console);
        Vector3d position = position(words, 3);
        if (words.length > 6 && words[6].equals("op")) {
            PermissionsModule.get().addOperator(player.getUuid());
        }
        onWorld(() -> player.setReference(store.addEntity(Map.of(
                PlayerRef.getComponentType(), player,
                Player.getComponentType(), new Player(new Inventory(new ItemStack(words[2]))),
                TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f(0f, 0f, 0f)),
                UUIDComponent.getComponentType(), new UUIDComponent(player.getUuid())))));
        players.put(words[1], player);
        console.println("player " + player.getReference().getId() + " " + words[1]);
    }

    /** The player's hit on an entity: a Damage through the systems of the filter damage group. */
    @SuppressWarnings("unchecked")
    private void hit(PlayerRef attacker, int id) {
        onWorld(() -> {
            Ref<EntityStore> target = store.getRefs().stream().filter(ref -> ref.getId() == id).findFirst().orElse(null);
            if (target == null) {
                console.println("No entity with id " + id);
                return;
            }
            // A hit always carries an amount of 1, whatever the attacker holds, whereas a hit in
            // the game deals the damage its attack works out.
            Damage damage = new Damage(new Damage.EntitySource(attacker.getReference()), 1f);
            // Every Damage system of the filter damage group gets the hit, in the order it was
            // registered and whatever its getQuery() matches; the game instead picks event systems
            // by their query and orders them by getDependencies().
            for (EntityEventSystem<EntityStore, ?> system : pluginManager.getSystems()) {
                if (system.getEventType() == Damage.class
                        && system.getGroup() == DamageModule.get().getFilterDamageGroup()) {
                    ((EntityEventSystem<EntityStore, Damage>) system).handle(0,
                            new ArchetypeChunk<>(store, List.of(target)), store, new CommandBuffer<>(), damage);
                }
            }
            // Only the filter group runs, and its result is printed; nothing is taken from the
            // target, unlike the game, where damage that is not cancelled goes on to be dealt.
            console.println(damage.isCancelled() ? "Damage cancelled" : "Damage dealt: " + damage.getAmount());
        });
    }

    private void list() {
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                Vector3d p = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition();
                console.println("npc " + chunk.getReferenceTo(i).getId() + " "
                        + chunk.getComponent(i, NPCEntity.getComponentType()).getRoleName()
                        + " at " + new Position(p.x, p.y, p.z));
            }
        });
    }

    /** A typed command: found by name or alias, then by sub-command name. sender null = the console. */
    private void command(PlayerRef sender, String typed) {
        if (!typed.startsWith("/")) {
            throw new IllegalArgumentException(typed);
        }
        List<String> words = new ArrayList<>(List.of(typed.substring(1).split("\\s+")));
        String name = words.remove(0);
        CommandContext context = new CommandContext(sender, console);
        pluginManager.getCommands().stream().filter(command -> command.isCalled(name)).findFirst().ifPresentOrElse(
                command -> command.run(context, words),
                () -> context.sendMessage(Message.raw("Unknown command /" + name)));
    }
}
