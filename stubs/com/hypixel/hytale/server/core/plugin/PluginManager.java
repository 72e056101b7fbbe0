// Stand-in of the Hytale server (stubs/, not the game): loads the plugins, runs their setup, start and
// shutdown, and keeps what they register.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {
    private static volatile PluginManager instance;

    private final List<PluginBase> plugins = new ArrayList<>();
    private final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();
    private final List<CommandBase> commands = new CopyOnWriteArrayList<>();

    /** The newest manager is the one that get() returns. */
    public PluginManager() {
        instance = this;
    }

    public static PluginManager get() {
        return instance;
    }

    public List<PluginBase> getPlugins() {
        return plugins;
    }

    public List<EntityEventSystem<EntityStore, ?>> getSystems() {
        return systems;
    }

    public List<CommandBase> getCommands() {
        return commands;
    }

    /**
     * Makes a plugin of every manifest.json that the class loader finds: identifier Group:Name, data
     * directory modsDirectory/Group_Name, its Main class made with a JavaPluginInit.
     */
    public void load(ClassLoader loader, Path modsDirectory, PrintStream console) throws Exception {
        for (URL url : Collections.list(loader.getResources("manifest.json"))) {
            JsonObject manifest;
            try (InputStream in = url.openStream()) {
                manifest = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String group = manifest.get("Group").getAsString();
            String name = manifest.get("Name").getAsString();
            JavaPluginInit init = new JavaPluginInit(group + ":" + name, modsDirectory.resolve(group + "_" + name), console);
            plugins.add((PluginBase) loader.loadClass(manifest.get("Main").getAsString())
                    .getConstructor(JavaPluginInit.class).newInstance(init));
        }
    }

    public void setupAll() {
        plugins.forEach(PluginBase::setup);
    }

    public void startAll() {
        plugins.forEach(PluginBase::start);
    }

    public void shutdownAll() {
        plugins.forEach(PluginBase::shutdown);
    }
}
