// Stand-in for Bukkit's BlockFromToEvent: liquid flowing from one block into another.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockFromToEvent extends Event {
	private final Block block;
	private final Block to;

	public BlockFromToEvent(Block block, Block to){
		this.block = block;
		this.to = to;
	}

	public Block getBlock(){ return block; }
	public Block getToBlock(){ return to; }
}
