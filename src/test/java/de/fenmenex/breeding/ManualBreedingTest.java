/*
 * Tests breeding by hitting tamed NPCs with the breeding item. The first hit marks an animal as
 * waiting, and a hit on a second one of its kind close enough produces a baby. Each "hit" sends a
 * Damage through the filter damage systems and prints whether it was cancelled or dealt, so the
 * tests tell breeding hits from ordinary damage. The reload test keeps one server alive across two
 * lines() calls so the new file reaches the running plugin.
 */
package de.fenmenex.breeding;

import static de.fenmenex.breeding.TestServer.configFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManualBreedingTest {
    @TempDir
    Path root;

    private static int count(String text, String part) {
        // Pattern.quote matches the text literally. A limit of -1 keeps trailing empty pieces, so
        // a match at the very end still counts.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void twoTamedCowsHitWithTheStickGetACalfThenTheCooldownAnswers() throws Exception {
        // The cows are ids 1 and 2 and Ann is 3. Hits on 1 then 2 breed calf 4, and the last hit
        // on 1 falls inside the cooldown.
        String out = TestServer.run(root, "npc Tamed_Cow 0 64 0", "npc Tamed_Cow 4 64 0",
                "player Ann Ingredient_Stick 2 64 2", "hit Ann 1", "hit Ann 2", "list", "hit Ann 1");
        assertTrue(out.contains("[to Ann] Cow is ready to mate! Hit another Cow with the stick within 30s."), out);
        assertTrue(out.contains("[to Ann] Breeding successful! A baby Cow will be born shortly!"), out);
        assertTrue(out.contains("npc 4 Tamed_Cow_Calf at (2.0, 64.1, 0.0)"), out);
        assertTrue(out.contains("[to Ann] SpawnParticleSystem Hearts at (2.0, 65.0, 0.0)"), out);
        assertTrue(out.contains("[to Ann] You can breed Cow again in "), out);
        // All three stick hits are cancelled, including the one refused by the cooldown.
        assertEquals(3, count(out, "Damage cancelled"), out);
    }

    @Test
    void hitsThatDoNotBreed() throws Exception {
        // Ids: tamed cows 1, 2 and 3 at x 0, 20 and 26; plain Cow 4; calf 5. Ann's hits with
        // Ingredient_Stick_Long still start breeding. Cow 2 is 20 blocks from cow 1, over the
        // limit of 10, while cow 3 is 6 from cow 2.
        String out = TestServer.run(root, "npc Tamed_Cow 0 64 0", "npc Tamed_Cow 20 64 0", "npc Tamed_Cow 26 64 0",
                "npc Cow 0 64 5", "npc Tamed_Cow_Calf 0 64 8",
                "player Ann Ingredient_Stick_Long 0 64 0", "player Bob Weapon_Sword 0 64 0",
                "hit Ann 1", "hit Ann 1", "hit Ann 2", "hit Ann 3",
                "hit Bob 1", "hit Ann 4", "hit Ann 5", "list");
        assertTrue(out.contains("[to Ann] This Cow is already ready! Hit a DIFFERENT Cow nearby."), out);
        assertTrue(out.contains("[to Ann] The other Cow is too far away! (max 10 blocks)"), out);
        // The farther cow became the waiting one, so the third cow pairs with it.
        assertTrue(out.contains("Tamed_Cow_Calf at (23.0, 64.1, 0.0)"), out);
        // Damage is dealt by Bob's sword and by Ann's hits on the plain Cow and on the calf.
        assertEquals(3, count(out, "Damage dealt"), out);

        TestServer.writeConfig(root, "\"manualBreedingEnabled\": false");
        // With manual breeding off, the stick hit must deal damage and print no ready message.
        out = TestServer.run(root, "npc Tamed_Cow 0 64 0", "player Ann Ingredient_Stick 0 64 0", "hit Ann 1");
        assertTrue(out.contains("Damage dealt"), out);
        assertFalse(out.contains("ready to mate"), out);
    }

    @Test
    void tamedBunniesGetThePluginsOwnKit() throws Exception {
        String out = TestServer.run(root, "npc Tamed_Bunny 0 64 0", "npc Tamed_Bunny 3 64 0",
                "player Ann Ingredient_Stick 0 64 0", "hit Ann 1", "hit Ann 2", "list");
        // Tamed bunnies get the plugin's own kit role, born at 1.5, halfway between 0 and 3.
        assertTrue(out.contains("FenmenexBreeding_Tamed_Bunny_Kit at (1.5, 64.1, 0.0)"), out);
    }

    @Test
    void reloadIsRefusedWithoutStarAndAppliesTheFileWithIt() throws Exception {
        TestServer server = new TestServer(root);
        // Ann has no operator flag and Op has. The bare "/gbreeding reload" comes from the console
        // and is refused because only players may run it.
        String refused = server.lines("player Ann Ingredient_Stick 0 64 0", "player Op Ingredient_Stick 0 64 0 op",
                "as Ann /gbreeding reload", "/gbreeding reload");
        assertTrue(refused.contains("[to Ann] You do not have permission to use this command!"), refused);
        assertTrue(refused.contains("This command can only be run by a player."), refused);

        // The blacklist entry is trimmed and lowercased to "default", which matches the world, so
        // the later stick hit on cow 3 deals plain damage.
        Files.writeString(configFile(root), "{\"configVersion\": 8, \"worldBlacklist\": [\" Default \"]}");
        String applied = server.lines("as Op /gbreeding reload", "npc Tamed_Cow 0 64 0", "hit Op 3");
        server.stop();
        assertTrue(applied.contains("[to Op] FenmenexBreeding config reloaded. Manual breeding (stick): on"
                + " | Automatic breeding: on | World blacklist: default (scan interval changes apply after restart)"),
                applied);
        assertTrue(applied.contains("Damage dealt"), applied);
    }
}
