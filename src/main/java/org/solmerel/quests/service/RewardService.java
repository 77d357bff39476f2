/*
 * Pays out a quest's XP reward to the player and sends a reward message that names the quest and
 * the amount given.
 */
package org.solmerel.quests.service;

import org.solmerel.quests.BreadQuestsPlugin;
import org.solmerel.quests.model.QuestDefinition;
import org.solmerel.quests.util.Text;
import org.bukkit.entity.Player;

public class RewardService {

    private final BreadQuestsPlugin plugin;

    public RewardService(BreadQuestsPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Rewards are XP-only, so there is nothing to reload.
    }

    public void giveReward(Player player, QuestDefinition def) {
        int xp = Math.max(0, def.rewardXp());
        // Negative XP is clamped to 0, and the message is still sent showing 0 XP.
        if (xp > 0) {
            player.giveExp(xp);
        }

        Text.send(player, plugin.prefix(), plugin.getConfig().getString("messages.reward-given",
                        "&aReward received for &f{quest}&a: &e{xp} XP&a.")
                .replace("{quest}", def.name())
                .replace("{xp}", Integer.toString(xp)));
    }
}
