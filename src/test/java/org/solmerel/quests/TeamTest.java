/*
 * Tests player teams as players use them: create, invite with clickable [Accept] and [Decline]
 * buttons, answer, leave and delete. It also covers admin teams and the blocking of damage between
 * teammates. button reads the command behind a button from the last component sent to the player,
 * and running that text stands in for the click. Teams are addressed by a lowercase id in
 * commands, so Bakers is bakers.
 */
package org.solmerel.quests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TeamTest extends PluginTestBase {
    Player alex;
    Player bob;

    @BeforeEach
    void players() {
        alex = server.join("Alex");
        bob = server.join("Bob");
    }

    /** The command behind the [Accept] (0) or [Decline] (1) button of the player's last invite. */
    static String button(Player player, int index) {
        // The last component holds both buttons: Accept is the component itself and Decline is its
        // second child.
        Component buttons = player.getComponents().get(player.getComponents().size() - 1);
        Component button = index == 0 ? buttons : buttons.children().get(1);
        ClickEvent click = button.clickEvent();
        // Only a RUN_COMMAND click can be replayed through run, so the action is checked before
        // the value is returned.
        assertEquals(ClickEvent.Action.RUN_COMMAND, click.action());
        return click.value();
    }

    @Test
    void inviteButtonsJoinTheTeamAndMembersLeaveOrOwnersDelete() {
        assertEquals("Quests > Created team Bakers.", run(alex, "/qteam create Bakers"));
        assertEquals("Quests > Sent a team invite to Bob.", run(alex, "/qteam invite Bob"));
        assertTrue(bob.getMessages().contains("Quests > Alex invited you to team Bakers."));
        assertEquals("[Accept]  [Decline]", last(bob.getMessages()));

        // The accept command names the team id and ends with a token.
        assertTrue(button(bob, 0).startsWith("/qteam response accept bakers "));
        run(bob, button(bob, 0));
        assertEquals("Quests > You joined team Bakers.", last(bob.getMessages()));
        assertEquals("Quests > Bob accepted the invite to Bakers.", last(alex.getMessages()));
        assertEquals("Quests > Team: Bakers (bakers) Owner: Alex Members: Alex, Bob", run(bob, "/qteam info"));

        assertEquals("Quests > Only the team owner or an admin can delete this team.", run(bob, "/qteam delete bakers"));
        // The owner cannot leave and must delete the team instead, while a member may leave.
        assertEquals("Quests > Team owners must use /qteam delete bakers to delete their team.", run(alex, "/qteam leave"));
        assertEquals("Quests > You left team Bakers.", run(bob, "/qteam leave"));
        assertEquals("Quests > Deleted team Bakers.", run(alex, "/qteam delete bakers"));
        assertEquals("Quests > No teams have been created yet.", console("/qteam list"));
        assertEquals("Quests > Only players can create player teams.", console("/qteam create Millers"));
    }

    @Test
    void aWrongTokenKeepsTheInviteAndDeclineAnswersOnce() {
        run(alex, "/qteam create Bakers");
        run(alex, "/qteam invite Bob");
        String decline = button(bob, 1);
        String accept = button(bob, 0);
        // A wrong token is refused without using up the invite, so the decline command read
        // earlier still works.
        assertEquals("Quests > That invite button is no longer valid.", run(bob, "/qteam response accept bakers 0000"));
        run(bob, decline);
        assertEquals("Quests > You declined the invite to Bakers.", last(bob.getMessages()));
        assertEquals("Quests > Bob declined the invite to Bakers.", last(alex.getMessages()));
        // Once the invite is declined, the saved accept command finds no invite.
        assertEquals("Quests > You do not have a pending invite for that team.", run(bob, accept));

        assertEquals("Quests > You cannot invite yourself.", run(alex, "/qteam invite Alex"));
        assertEquals("Quests > Player not found.", run(alex, "/qteam invite Nobody"));
        // Bob names bakers2, which does not exist.
        assertEquals("Quests > Team not found. Use /qteam create <Teamname> first.", run(bob, "/qteam invite Alex bakers2"));
    }

    @Test
    void adminTeamsNeedTheAdminPermission() {
        assertEquals("Quests > You do not have permission.", run(alex, "/qteam admin list"));
        assertEquals("Quests > Created admin team Guards.", console("/qteam admin create Guards"));
        // An admin team starts with no members, not even the console that made it.
        assertEquals("Quests > Teams: Guards (guards, 0 members)", console("/qteam admin list"));
        // Names clash regardless of case, so guards matches Guards.
        assertEquals("Quests > That team already exists.", console("/qteam admin create guards"));
        assertEquals("Quests > Deleted team Guards.", console("/qteam admin delete guards"));
        assertEquals("Quests > Team not found.", console("/qteam admin delete guards"));
    }

    @Test
    void teammatesCannotHurtEachOtherInMeleeOrWithProjectiles() {
        run(alex, "/qteam create Bakers");
        run(alex, "/qteam invite Bob");
        run(bob, button(bob, 0));
        Player cara = server.join("Cara");
        // All three stand in one spot; only Alex and Bob share a team.
        for (Player player : new Player[] {alex, bob, cara}) {
            player.teleport(at(50.5, 64, 50.5));
        }
        assertTrue(fire(new EntityDamageByEntityEvent(alex, bob)).isCancelled());
        Projectile arrow = (Projectile) world.spawnEntity(at(52, 65, 52), EntityType.ARROW);
        arrow.setShooter(bob);
        // A projectile counts as its shooter. Bob's arrow on his teammate is cancelled, on Bob
        // himself it is not, and Alex can still hurt Cara, who is in no team.
        assertTrue(fire(new EntityDamageByEntityEvent(arrow, alex)).isCancelled());
        assertFalse(fire(new EntityDamageByEntityEvent(arrow, bob)).isCancelled(), "own arrow");
        assertFalse(fire(new EntityDamageByEntityEvent(alex, cara)).isCancelled());
    }
}
