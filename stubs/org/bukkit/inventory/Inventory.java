// Stand-in for Bukkit's Inventory: the 27 slots of a chest.
package org.bukkit.inventory;

public class Inventory {
	private ItemStack[] contents = new ItemStack[27];

	public ItemStack[] getContents(){ return contents.clone(); }
	/**
	 * Any length is kept here, where Bukkit rejects more items than there are slots.
	 */
	public void setContents(ItemStack[] items){ contents = items.clone(); }
}
