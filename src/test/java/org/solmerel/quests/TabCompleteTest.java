/*
 * Checks completions through Server.tabComplete, which splits the typed line with limit -1, so a
 * trailing space, as in "/quest ", passes an empty last argument to complete. The results depend
 * on the sender's permission, the text already typed and, when creating a quest, the chosen quest
 * type.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class TabCompleteTest extends PluginTestBase {

    @Test
    void questCompletionFollowsPermissionTypedTextAndQuestType() {
        Player admin = op("Admin");
        Player bob = server.join("Bob");
        assertEquals(List.of("guild", "bord", "admin"), server.tabComplete(admin, "/quest "));
        assertEquals(List.of("guild", "bord"), server.tabComplete(bob, "/quest "));
        assertEquals(List.of(), server.tabComplete(bob, "/quest admin "));
        // The typed Q completes to quest, so the match ignores case.
        assertEquals(List.of("quest"), server.tabComplete(admin, "/quest admin Q"));
        assertEquals(List.of("off"), server.tabComplete(bob, "/quest bord of"));
        assertTrue(server.tabComplete(admin, "/quest admin quest enable ").containsAll(List.of("stone_breaker", "end_quests")));

        List<String> blocks = server.tabComplete(admin, "/quest admin quest create x BREAK_BLOCK ");
        assertTrue(blocks.containsAll(List.of("ANY", "STONE")));
        // END_STONE and OBSIDIAN are blocks in Material as well, so leaving them out is the
        // plug-in's own choice and does not come from isBlock.
        assertFalse(blocks.contains("END_STONE") || blocks.contains("OBSIDIAN") || blocks.contains("WHEAT"));
        List<String> mobs = server.tabComplete(admin, "/quest admin quest create x kill_mob ");
        assertTrue(mobs.contains("ZOMBIE"));
        assertFalse(mobs.contains("ENDERMAN") || mobs.contains("PLAYER") || mobs.contains("ARROW"));
        // An unknown type such as DIG leaves only ANY.
        assertEquals(List.of("ANY"), server.tabComplete(admin, "/quest admin quest create x DIG "));
    }

    @Test
    void safezoneAndQteamCompletionFollowPermissionAndSender() {
        Player admin = op("Admin");
        Player bob = server.join("Bob");
        assertEquals(List.of("delete"), server.tabComplete(admin, "/safezone d"));
        assertEquals(List.of(), server.tabComplete(bob, "/safezone "));

        assertEquals(List.of("create", "delete", "invite", "leave", "list", "info"), server.tabComplete(bob, "/qteam "));
        assertEquals(List.of("create", "delete", "list"), server.tabComplete(admin, "/qteam admin "));
        assertEquals(List.of("Bob"), server.tabComplete(admin, "/qteam invite b"));
        // The console is offered no player names for an invite.
        assertEquals(List.of(), server.tabComplete(server.getConsole(), "/qteam invite "));
    }
}
