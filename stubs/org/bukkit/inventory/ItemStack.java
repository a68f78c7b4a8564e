// Stand-in for Bukkit's ItemStack: a type, an amount and the item's own meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
	private final Material type;
	private final int amount;
	private ItemMeta meta = new ItemMeta();

	public ItemStack(Material type){ this(type, 1); }
	public ItemStack(Material type, int amount){
		this.type = type;
		this.amount = amount;
	}
	public ItemStack(ItemStack stack){
		this(stack.type, stack.amount);
		meta = stack.getItemMeta();
	}

	public Material getType(){ return type; }
	public int getAmount(){ return amount; }
	/** A copy: changes count only once set back. */
	public ItemMeta getItemMeta(){ return meta.clone(); }
	public boolean setItemMeta(ItemMeta meta){
		this.meta = meta.clone();
		return true;
	}
}
