// Stand-in for Bukkit's Block: one place in a world, read and written through the world.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's blocks, two of these objects for one place are not equal, since equals is not
 * overridden.
 */
public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z){
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld(){ return world; }
	public int getX(){ return x; }
	public int getY(){ return y; }
	public int getZ(){ return z; }
	public Location getLocation(){ return new Location(world, x, y, z); }
	public Block getRelative(BlockFace face){ return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }

	public Material getType(){ return Material.getMaterial(world.getBlockTypeIdAt(x, y, z)); }
	public byte getData(){ return world.getBlockDataAt(x, y, z); }
	public void setType(Material type){ setTypeIdAndData(type.getId(), (byte) 0, true); }
	public void setData(byte data){ setTypeIdAndData(world.getBlockTypeIdAt(x, y, z), data, true); }
	/** The stand-in has no physics, so applyPhysics changes nothing. */
	public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics){
		world.setBlockAt(x, y, z, type, data);
		return true;
	}

	public BlockState getState(){ return getType() == Material.CHEST ? new Chest(this) : new BlockState(this); }
	/**
	 * Any block that is not air drops one item of its own type here, while Bukkit follows the
	 * game's rules, so stone gives cobblestone.
	 */
	public Collection<ItemStack> getDrops(){
		Collection<ItemStack> drops = new ArrayList<ItemStack>();
		if(getType() != Material.AIR)
			drops.add(new ItemStack(getType()));
		return drops;
	}
}
