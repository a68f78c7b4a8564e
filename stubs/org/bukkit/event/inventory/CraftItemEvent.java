// Stand-in for Bukkit's CraftItemEvent: cancelling it is denying its result.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends Event {
	private final HumanEntity whoClicked;
	private final ItemStack currentItem;
	private Result result = Result.DEFAULT;

	/**
	 * The recipe is not kept, so there is no getRecipe as in Bukkit.
	 */
	public CraftItemEvent(Recipe recipe, HumanEntity whoClicked){
		this.whoClicked = whoClicked;
		this.currentItem = recipe.getResult();
	}

	public HumanEntity getWhoClicked(){ return whoClicked; }
	public ItemStack getCurrentItem(){ return currentItem; }
	public void setResult(Result result){ this.result = result; }
	@Override
	public boolean isCancelled(){ return result == Result.DENY; }
	@Override
	public void setCancelled(boolean cancel){ result = cancel ? Result.DENY : Result.DEFAULT; }
}
