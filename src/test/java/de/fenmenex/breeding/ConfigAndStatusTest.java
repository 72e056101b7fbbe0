/*
 * Covers the config.json life cycle across separate server runs on one temporary root: defaults on
 * first start, an untouched file on the next start, clamping, recovery from unreadable text, and
 * migration from older keys and from the old plugin's file. It also checks the help and status
 * lines that /gbreeding and its alias print. Each TestServer.run starts and stops a fresh server,
 * so the file carries over between runs.
 */
package de.fenmenex.breeding;

import static de.fenmenex.breeding.TestServer.configFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAndStatusTest {
    @TempDir
    Path root;

    private JsonObject config() throws Exception {
        // Reads the file as the last run left it, not the values held in memory.
        return JsonParser.parseString(Files.readString(configFile(root))).getAsJsonObject();
    }

    @Test
    void firstStartWritesTheDefaultsAndASecondStartLeavesThem() throws Exception {
        TestServer.run(root);
        JsonObject config = config();
        // Gson keeps keys in file order, which the pairing check below relies on.
        List<String> keys = new ArrayList<>(config.keySet());
        assertEquals(32, keys.size());
        // The keys come in pairs, with "_name" just before "name": 32 keys make 16 settings.
        for (int i = 0; i < keys.size(); i += 2) {
            assertEquals("_" + keys.get(i + 1), keys.get(i));
        }
        assertEquals(8, config.get("configVersion").getAsInt());
        assertEquals("Ingredient_Stick", config.get("breedingItem").getAsString());
        assertEquals(10.0, config.get("mateRange").getAsDouble());
        assertEquals(60, config.get("autoScanIntervalSeconds").getAsInt());
        assertEquals(9000, config.get("growthTimeGameSeconds").getAsInt());
        assertEquals(0, config.getAsJsonArray("worldBlacklist").size());

        String text = Files.readString(configFile(root));
        // A fixed past time shows whether the second start rewrites the file even with unchanged
        // content.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(configFile(root), old);
        TestServer.run(root);
        assertEquals(text, Files.readString(configFile(root)));
        assertEquals(old, Files.getLastModifiedTime(configFile(root)));
    }

    @Test
    void configIsClampedRepairedAndMigrated() throws Exception {
        // Each value is out of range: a mateRange of 0 must become 1.0, a chance of 150 must
        // become 100, and a limit of 1 must become 2.
        TestServer.writeConfig(root, "\"mateRange\": 0, \"autoBreedChancePercent\": 150, \"autoMaxSameTypeInRadius\": 1");
        TestServer.run(root);
        assertEquals(1.0, config().get("mateRange").getAsDouble());
        assertEquals(100, config().get("autoBreedChancePercent").getAsInt());
        assertEquals(2, config().get("autoMaxSameTypeInRadius").getAsInt());

        // Unparseable text must give a warning and a file with defaults again, such as a mateRange
        // of 10.
        Files.writeString(configFile(root), "this is not json {");
        String out = TestServer.run(root);
        assertTrue(out.contains("[WARN] [FenmenexBreeding] config.json unreadable"), out);
        assertEquals(10.0, config().get("mateRange").getAsDouble());

        // A file without configVersion that uses the older key breedCooldownSeconds must become
        // manualCooldownSeconds, while mateRange keeps its 6.
        Files.writeString(configFile(root), "{\"breedCooldownSeconds\": 120, \"mateRange\": 6}");
        // This is the data folder of the old FenmenexAutoBreed plugin, named like configFile's
        // folder. Its keys must be renamed to the auto* settings in the same run.
        Path legacy = root.resolve("mods/de.fenmenex_FenmenexAutoBreed/config.json");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "{\"scanIntervalSeconds\": 20, \"maxBreedDistance\": 3, \"breedChancePercent\": 50,"
                + " \"breedCooldownSeconds\": 90, \"breedCheckRadius\": 8, \"maxSameTypeInRadius\": 4,"
                + " \"worldBlacklist\": [\"Arena\"], \"growthTimeGameSeconds\": 600}");
        TestServer.run(root);
        JsonObject config = config();
        assertEquals(8, config.get("configVersion").getAsInt());
        assertEquals(120, config.get("manualCooldownSeconds").getAsInt());
        assertEquals(6.0, config.get("mateRange").getAsDouble());
        assertEquals(20, config.get("autoScanIntervalSeconds").getAsInt());
        assertEquals(3.0, config.get("autoMaxBreedDistance").getAsDouble());
        assertEquals(50, config.get("autoBreedChancePercent").getAsInt());
        assertEquals(90, config.get("autoCooldownSeconds").getAsInt());
        assertEquals(8, config.get("autoCheckRadius").getAsInt());
        assertEquals(4, config.get("autoMaxSameTypeInRadius").getAsInt());
        assertEquals("Arena", config.getAsJsonArray("worldBlacklist").get(0).getAsString());
        assertEquals(600, config.get("growthTimeGameSeconds").getAsInt());
    }

    @Test
    void gbreedingAndItsAliasShowHelpAndStatus() throws Exception {
        // The console and a player both get the help, ending with the reload line and followed by
        // the status. A player's lines are prefixed "[to Ann]", which shows the alias gives the
        // same output.
        String out = TestServer.run(root, "/gbreeding", "player Ann Ingredient_Stick 0 64 0", "as Ann /gautobreed");
        String status = "Manual breeding (stick): on | Automatic breeding: on | World blacklist: (none)";
        assertTrue(out.contains("/gbreeding reload - reload config.json (OP)\n" + status), out);
        assertTrue(out.contains("[to Ann] /gbreeding reload - reload config.json (OP)\n[to Ann] " + status), out);
    }
}
