// Stand-in for the game server's plug-in API: an explosion, with the blocks it is about to destroy.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;

    public EntityExplodeEvent(List<Block> blocks) {
        this.blocks = new ArrayList<>(blocks);
    }

    public List<Block> blockList() {
        return blocks;
    }
}
