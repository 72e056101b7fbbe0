// Stand-in of the Hytale server (stubs/, not the game): what the host hands a plugin when it makes it.
package com.hypixel.hytale.server.core.plugin;

import java.io.PrintStream;
import java.nio.file.Path;

public class JavaPluginInit {
    final String identifier;
    final Path dataDirectory;
    final PrintStream console;

    public JavaPluginInit(String identifier, Path dataDirectory, PrintStream console) {
        this.identifier = identifier;
        this.dataDirectory = dataDirectory;
        this.console = console;
    }
}
