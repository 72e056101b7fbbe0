package de.fenmenex.breeding;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The stand-in server with the plugin, fed console lines; keeps what the console and the players were sent. */
final class TestServer {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final HytaleServer server;

    TestServer(Path root, ClassLoader loader) throws Exception {
        server = new HytaleServer(root, loader, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    TestServer(Path root) throws Exception {
        this(root, FenmenexBreeding.class.getClassLoader());
    }

    /** Starts a server in root, runs the lines, stops it and returns all it printed. */
    static String run(Path root, String... lines) throws Exception {
        TestServer server = new TestServer(root);
        server.lines(lines);
        return server.stop();
    }

    /** Runs the lines and returns what was printed meanwhile. */
    String lines(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            server.console(line);
        }
        return printed.toString(StandardCharsets.UTF_8).substring(from);
    }

    String stop() {
        server.stop();
        return printed.toString(StandardCharsets.UTF_8);
    }

    static Path configFile(Path root) {
        return root.resolve("mods/de.fenmenex_FenmenexBreeding/config.json");
    }

    /** Writes a current config.json with these entries; the rest keep their defaults. */
    static void writeConfig(Path root, String entries) throws Exception {
        Files.createDirectories(configFile(root).getParent());
        Files.writeString(configFile(root), "{\"configVersion\": 8, " + entries + "}");
    }
}
