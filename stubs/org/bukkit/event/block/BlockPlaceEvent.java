// Stand-in for Bukkit's BlockPlaceEvent: fired once the block stands in the world.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends Event {
	private final Block placed;
	private final BlockState replacedState;
	private final Block against;
	private final ItemStack itemInHand;
	private final Player player;

	public BlockPlaceEvent(Block placed, BlockState replacedState, Block against, ItemStack itemInHand, Player player){
		this.placed = placed;
		this.replacedState = replacedState;
		this.against = against;
		this.itemInHand = itemInHand;
		this.player = player;
	}

	public Block getBlock(){ return placed; }
	public Block getBlockPlaced(){ return placed; }
	public BlockState getBlockReplacedState(){ return replacedState; }
	public Block getBlockAgainst(){ return against; }
	public ItemStack getItemInHand(){ return itemInHand; }
	public Player getPlayer(){ return player; }
}
