// Stand-in for a Bukkit world: flat ground over bedrock, the blocks set on it, and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class World {
	private final String name;
	private final int groundHeight;
	// {block id, data} by {x, y, z}; a place never set is bedrock at y 0, dirt below groundHeight, else air
	private final Map<List<Integer>, int[]> blocks = new HashMap<List<Integer>, int[]>();
	private final Map<List<Integer>, Inventory> inventories = new HashMap<List<Integer>, Inventory>();
	private final List<Entity> entities = new ArrayList<Entity>();

	public World(String name, int groundHeight){
		this.name = name;
		this.groundHeight = groundHeight;
	}

	public String getName(){ return name; }
	/**
	 * The live list here, where Bukkit returns a fresh list.
	 */
	public List<Entity> getEntities(){ return entities; }
	public Block getBlockAt(int x, int y, int z){ return new Block(this, x, y, z); }

	public int getBlockTypeIdAt(int x, int y, int z){ return blockAt(x, y, z)[0]; }
	public byte getBlockDataAt(int x, int y, int z){ return (byte) blockAt(x, y, z)[1]; }
	private int[] blockAt(int x, int y, int z){
		int[] block = blocks.get(Arrays.asList(x, y, z));
		if(block != null)
			return block;
		return new int[]{y == 0 ? Material.BEDROCK.getId() : y > 0 && y < groundHeight ? Material.DIRT.getId() : 0, 0};
	}
	/** Sets a block; a container's contents go when its type changes. */
	public void setBlockAt(int x, int y, int z, int id, byte data){
		List<Integer> key = Arrays.asList(x, y, z);
		if(getBlockTypeIdAt(x, y, z) != id)
			inventories.remove(key);
		blocks.put(key, new int[]{id, data});
	}
	/** The contents of the container at a place. */
	public Inventory getInventoryAt(int x, int y, int z){
		List<Integer> key = Arrays.asList(x, y, z);
		if(!inventories.containsKey(key))
			inventories.put(key, new Inventory());
		return inventories.get(key);
	}

	/** One above the highest block that is not air, 0 for an empty column. */
	public int getHighestBlockYAt(int x, int z){
		for(int y = 255; y >= 0; y--)
			if(getBlockTypeIdAt(x, y, z) != 0)
				return y + 1;
		return 0;
	}
	public int getHighestBlockYAt(Location loc){ return getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ()); }

	/**
	 * The item lands exactly at loc here, where Bukkit scatters it a little.
	 */
	public Item dropItemNaturally(Location loc, ItemStack item){ return new Item(loc, new ItemStack(item)); }

	/** No client is connected to the stand-in, so there is no one to resend a chunk to. */
	public boolean refreshChunk(int x, int z){ return true; }
}
