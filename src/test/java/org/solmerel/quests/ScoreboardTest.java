/*
 * Checks the sidebar drawn for each player, its refresh on the tick clock, its rebuild after a
 * config change, and the per-player toggle under both spellings, bord and board.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.junit.jupiter.api.Test;

class ScoreboardTest extends PluginTestBase {

    @Test
    void sidebarShowsQuestsProgressGuildTeamResetAndPlayerOnTheTimer() {
        // Only scholar is configured, so the second and third quest rows show the placeholder "-"
        // and 0/0 | 0 XP.
        configure(Map.of("quests", Map.of("scholar", Map.of("name", "Scholar", "type", "GAIN_XP", "amount", 100, "reward-xp", 50))));
        Player alex = server.join("Alex");
        server.tick(20);
        List<String> lines = sidebar(alex);
        assertEquals(List.of("Alex", "Scholar", "0/100 | 50 XP", "-", "0/0 | 0 XP", "-", "0/0 | 0 XP",
                "Guild: No Guild", "Team: No Team"), lines.subList(0, 9));
        // Hours appear only when needed, as in Reset in: 5h 12m or Reset in: 12m.
        assertTrue(lines.get(9).matches("Reset in: (\\d+h )?\\d+m"), lines.get(9));
        assertEquals("/quest", lines.get(10));

        fire(new PlayerExpChangeEvent(alex, 30));
        run(alex, "/qteam create Bakers");
        // The 30 XP is not yet on the board after 39 ticks but is there on the 40th, so the event
        // itself does not redraw the board; the clock does.
        server.tick(39);
        assertEquals("0/100 | 50 XP", sidebar(alex).get(2));
        server.tick(1);
        assertEquals("30/100 | 50 XP", sidebar(alex).get(2));
        assertEquals("Team: Bakers", sidebar(alex).get(8));

        configure(Map.of("scoreboard.lines", List.of("&7{player}", "&eBake!")));
        server.tick(20);
        assertEquals(List.of("Alex", "Bake!"), sidebar(alex), "a reload leaves no line of the old board");
    }

    @Test
    void bordOffHidesOnShowsAndOnIsRefusedWhileDisabled() {
        Player alex = server.join("Alex");
        server.tick(20);
        assertEquals("Quests > Quest scoreboard hidden.", run(alex, "/quest bord off"));
        server.tick(40);
        assertTrue(sidebar(alex).isEmpty());
        assertEquals("Quests > Quest scoreboard shown.", run(alex, "/quest board on"));
        assertFalse(sidebar(alex).isEmpty());

        // With the board disabled in the config, off is still accepted but on is refused, and the
        // sidebar stays empty.
        configure(Map.of("scoreboard.enabled", false));
        run(alex, "/quest bord off");
        assertEquals("Quests > The quest scoreboard is disabled in the server config.", run(alex, "/quest bord on"));
        server.tick(40);
        assertTrue(sidebar(alex).isEmpty());
        assertEquals("Quests > Only players can toggle their quest scoreboard.", console("/quest bord off"));
    }
}
