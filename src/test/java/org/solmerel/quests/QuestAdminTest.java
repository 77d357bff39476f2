/*
 * Tests the /quest admin quest subcommands: creating, inspecting, repricing, disabling, enabling
 * and deleting quests. Each change is written to config.yml and shows at once in list and info.
 * End quests appear only while the end_quests switch is on. Bad ids, types and numbers, duplicate
 * ids and players without permission are all refused.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class QuestAdminTest extends PluginTestBase {

    YamlConfiguration savedConfig() {
        // Reads config.yml from disk, so the assertions see what was saved rather than the
        // in-memory config.
        return YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
    }

    @Test
    void questAdministrationIsWrittenToConfigAndTakesEffect() throws Exception {
        Player admin = op("Admin");
        // The arguments are id, type, target, amount and XP, then a display name taken from the
        // rest of the line. The id is lower-cased and the type and target upper-cased:
        // Wood_Chopper, break_block and oak_log become wood_chopper, BREAK_BLOCK and OAK_LOG.
        assertEquals("Quests > Created quest wood_chopper worth 25 XP.",
                run(admin, "/quest admin quest create Wood_Chopper break_block oak_log 10 25 Wood Chopper"));
        assertEquals("Wood Chopper", savedConfig().getString("quests.wood_chopper.name"));
        // info finds the quest by its id in any case.
        assertEquals("Quests > wood_chopper type=BREAK_BLOCK target=OAK_LOG amount=10 xp=25",
                run(admin, "/quest admin quest info Wood_Chopper"));

        // A negative XP is stored as 0.
        assertEquals("Quests > Set stone_breaker to 0 XP.", run(admin, "/quest admin quest setxp stone_breaker -5"));
        assertEquals(0, savedConfig().getInt("quests.stone_breaker.reward-xp", -1));

        assertEquals("Quests > Disabled quest stone_breaker.", run(admin, "/quest admin quest disable stone_breaker"));
        // Disabled quests drop out of the list.
        assertFalse(run(admin, "/quest admin quest list").contains("stone_breaker"));
        assertEquals("Quests > Enabled quest stone_breaker.", run(admin, "/quest admin quest enable stone_breaker"));
        assertTrue(run(admin, "/quest admin quest list").contains("stone_breaker (0 XP)"));

        assertEquals("Quests > Deleted quest wood_chopper.", run(admin, "/quest admin quest delete wood_chopper"));
        // Deleting removes every mention of the quest from the file.
        assertFalse(Files.readString(dataFolder().resolve("config.yml")).contains("wood_chopper"));
        assertEquals("Quests > Quest not found or disabled.", run(admin, "/quest admin quest info wood_chopper"));
    }

    @Test
    void endQuestsLoadOnlyWhileSwitchedOn() {
        Player admin = op("Admin");
        // A quest targeting END_STONE stays out of the list until End quests are switched on.
        run(admin, "/quest admin quest create void_miner BREAK_BLOCK end_stone 5 40");
        assertFalse(run(admin, "/quest admin quest list").contains("void_miner"));
        assertEquals("Quests > Enabled End quests.", run(admin, "/quest admin quest enable end_quests"));
        assertTrue(run(admin, "/quest admin quest list").contains("void_miner (40 XP)"));
        // The switch name matches in any case.
        assertEquals("Quests > Disabled End quests.", run(admin, "/quest admin quest disable END_QUESTS"));
        assertFalse(run(admin, "/quest admin quest list").contains("void_miner"));
    }

    @Test
    void badIdsTypesNumbersAndMissingPermissionAreRefused() {
        Player admin = op("Admin");
        assertEquals("Quests > Quest ids can only use letters, numbers, underscores, and dashes.",
                run(admin, "/quest admin quest create bad! KILL_MOB zombie 1 1"));
        // The duplicate check ignores case, so Stone_Breaker clashes with stone_breaker.
        assertEquals("Quests > A quest named stone_breaker already exists.",
                run(admin, "/quest admin quest create Stone_Breaker KILL_MOB zombie 1 1"));
        // The reply lists the valid types after "Try:".
        assertTrue(run(admin, "/quest admin quest create new_one DIG stone 1 1").startsWith("Quests > Invalid type. Try: BREAK_BLOCK"));
        // A non-numeric amount gets one message that covers both number fields.
        assertEquals("Quests > Amount and XP must be numbers.", run(admin, "/quest admin quest create new_one FISH any ten 1"));
        assertEquals("Quests > XP must be a number.", run(admin, "/quest admin quest setxp stone_breaker lots"));
        assertEquals("Quests > Quest not found.", run(admin, "/quest admin quest setxp nothing 5"));
        assertEquals("Quests > Quest not found.", run(admin, "/quest admin quest delete nothing"));

        Player bob = server.join("Bob");
        // Players without op are refused for admin subcommands, reload included.
        assertEquals("Quests > You do not have permission.", run(bob, "/quest admin quest list"));
        assertEquals("Quests > You do not have permission.", run(bob, "/quest admin reload"));
    }
}
