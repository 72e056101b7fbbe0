// Stand-in of the Hytale server (stubs/, not the game): a plugin loaded from a jar.
package com.hypixel.hytale.server.core.plugin;

public abstract class JavaPlugin extends PluginBase {

    protected JavaPlugin(JavaPluginInit init) {
        super(init);
    }
}
