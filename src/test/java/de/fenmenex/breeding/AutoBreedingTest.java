/*
 * Exercises automatic breeding and growth by feeding console lines to a TestServer and checking
 * its printed transcript. Each test writes config.json into the temporary root before the run, so
 * the plugin starts with those settings. The last test puts a second plugin's manifest on a child
 * class loader and checks the warning and the status line.
 */
package de.fenmenex.breeding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoBreedingTest {
    /**
     * JSON entries without braces; writeConfig wraps them with configVersion 8. Ten-second scans
     * let a "wait 11" cover a scan, and a chance of 100 makes every eligible pair breed.
     */
    private static final String SCANS = "\"autoScanIntervalSeconds\": 10, \"growthScanIntervalSeconds\": 10, "
            + "\"autoBreedChancePercent\": 100";

    @TempDir
    Path root;

    @Test
    void twoCowsStandingCloseGetACalf() throws Exception {
        TestServer.writeConfig(root, SCANS);
        // Entity ids count up from 1 in spawn order: the cows are 1 and 2, Ann is 3, so the first
        // newborn is 4.
        String out = TestServer.run(root, "npc Cow 0 64 0", "npc Cow 4 64 0", "player Ann Ingredient_Stick 2 64 2",
                "wait 11", "list");
        // The x of 2.0 lies halfway between the parents at 0 and 4, and the calf stands 0.1 above
        // their y of 64.
        assertTrue(out.contains("npc 4 Cow_Calf at (2.0, 64.1, 0.0)"), out);
        assertTrue(out.contains("[to Ann] SpawnParticleSystem Hearts at (2.0, 65.0, 0.0)"), out);
    }

    @Test
    void pairsBreedOncePerCooldownWithinTheirCellAndBelowTheLimit() throws Exception {
        TestServer.writeConfig(root, SCANS);
        // Only two calves are expected: one from the cows at x 2 and 5, and one from the Tamed_Cow
        // and Cow at x 200 and 203. The other groups must stay childless, and "wait 21" spans two
        // scans without a second calf per pair.
        String out = TestServer.run(root,
                "npc Cow 2 64 2", "npc Cow 5 64 2",
                "npc Cow 40 64 2", "npc Cow 42 64 2", "npc Cow 44 64 2",
                "npc Cow 40 64 4", "npc Cow 42 64 4", "npc Cow 44 64 4",
                "npc Cow 95 64 40", "npc Cow 97 64 40",
                "npc Cow 130 64 2", "npc Cow 140 64 2",
                "npc Tamed_Cow 200 64 2", "npc Cow 203 64 2",
                "wait 21", "list");
        // The midpoint of 2 and 5 is 3.5.
        assertTrue(out.contains("Cow_Calf at (3.5, 64.1, 2.0)"), out);
        // A Tamed_Cow paired with a plain Cow gives a Tamed_Cow_Calf.
        assertTrue(out.contains("Tamed_Cow_Calf at (201.5, 64.1, 2.0)"), out);
        // The count is the number of split pieces minus one. The transcript always ends with
        // "Server stopped", so no trailing match is lost to split dropping empty strings.
        assertEquals(2, out.split("_Calf at").length - 1, out);
    }

    @Test
    void babiesGrowUpAfterTheirGameTime() throws Exception {
        TestServer.writeConfig(root, SCANS + ", \"growthTimeGameSeconds\": 150");
        // The calf at 0 and the cub at 8 are about 12 seconds old when listed, and the third calf
        // only about 4. Only the first two must have grown.
        String out = TestServer.run(root, "npc Cow_Calf 0 64 0", "npc Feran_Cub 8 64 0", "wait 8",
                "npc Cow_Calf 16 64 0", "wait 4", "list");
        assertTrue(out.contains("Cow at (0.0, 64.0, 0.0)"), out);
        assertTrue(out.contains("Feran_Civilian at (8.0, 64.0, 0.0)"), out);
        assertTrue(out.contains("Cow_Calf at (16.0, 64.0, 0.0)"), out);
        // The grown cow replaces the calf rather than appearing next to it.
        assertFalse(out.contains("Cow_Calf at (0.0, 64.0, 0.0)"), out);
    }

    @Test
    void nothingIsBornOrGrowsInABlacklistedWorldOrWithBothModesOff() throws Exception {
        String[] lines = {"npc Cow 0 64 0", "npc Cow 4 64 0", "npc Cow_Calf 8 64 0", "wait 11", "list"};
        // The world is named "default", so this blacklist entry only matches if case is ignored.
        TestServer.writeConfig(root, SCANS + ", \"growthTimeGameSeconds\": 30, \"worldBlacklist\": [\"DEFAULT\"]");
        String blacklisted = TestServer.run(root, lines);
        TestServer.writeConfig(root, SCANS + ", \"growthTimeGameSeconds\": 30, \"manualBreedingEnabled\": false,"
                + " \"autoBreedingEnabled\": false");
        String off = TestServer.run(root, lines);
        for (String out : new String[]{blacklisted, off}) {
            assertTrue(out.contains("npc 3 Cow_Calf at (8.0, 64.0, 0.0)"), out);
            // Ids 1 to 3 are the two cows and the calf, so any "npc 4" would be a newborn.
            assertFalse(out.contains("npc 4"), out);
        }
    }

    /** Stands in for the old FenmenexAutoBreed plugin. */
    public static class OldAutoBreed extends JavaPlugin {
        public OldAutoBreed(JavaPluginInit init) {
            super(init);
        }
    }

    @Test
    void theOldPluginKeepsAutomaticBreedingOff(@TempDir Path oldJar) throws Exception {
        // The folder becomes a class path entry below, so the server finds this manifest there and
        // resolves Main through the parent loader.
        Files.writeString(oldJar.resolve("manifest.json"), "{\"Group\": \"de.fenmenex\", \"Name\": \"FenmenexAutoBreed\","
                + " \"Main\": \"" + OldAutoBreed.class.getName() + "\"}");
        String out;
        // The try block closes the loader only after the server has stopped.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{oldJar.toUri().toURL()}, getClass().getClassLoader())) {
            TestServer server = new TestServer(root, loader);
            server.lines("/gbreeding");
            out = server.stop();
        }
        assertTrue(out.contains("[WARN] [FenmenexBreeding] The old plugin FenmenexAutoBreed is still installed."), out);
        assertTrue(out.contains("Automatic breeding: off (old FenmenexAutoBreed jar still installed)"), out);
    }
}
