// Stand-in for the game server's plug-in API: a player is being teleported. Unlike a walk, it does not reach
// PlayerMoveEvent handlers.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
