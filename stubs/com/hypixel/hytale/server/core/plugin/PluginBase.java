// Stand-in of the Hytale server (stubs/, not the game): what every plugin has from its host.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class PluginBase {
    private final JavaPluginInit init;
    private final Logger logger = new Logger();

    protected PluginBase(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    /** Group:Name from the plugin's manifest. */
    public String getIdentifier() {
        return init.identifier;
    }

    public Path getDataDirectory() {
        return init.dataDirectory;
    }

    public Logger getLogger() {
        return logger;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return new EntityStoreRegistry();
    }

    public CommandRegistry getCommandRegistry() {
        return new CommandRegistry();
    }

    /** Writes the plugin's log lines to the console. */
    public class Logger {
        public Logger atWarning() {
            return this;
        }

        public void log(String message) {
            init.console.println("[WARN] " + message);
        }

        public void log(String format, Object arg) {
            log(String.format(format, arg));
        }
    }

    public static class EntityStoreRegistry {
        public void registerSystem(EntityEventSystem<EntityStore, ?> system) {
            PluginManager.get().getSystems().add(system);
        }
    }

    public static class CommandRegistry {
        public void registerCommand(CommandBase command) {
            PluginManager.get().getCommands().add(command);
        }
    }
}
