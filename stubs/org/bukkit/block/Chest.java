// Stand-in for Bukkit's Chest state: its inventory is the world's live one.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
	public Chest(Block block){ super(block); }

	@Override
	public Inventory getInventory(){ return getBlock().getWorld().getInventoryAt(getBlock().getX(), getBlock().getY(), getBlock().getZ()); }
}
