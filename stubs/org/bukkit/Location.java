// Stand-in for Bukkit's Location: a point in a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

public class Location {
	private final World world;
	private double x, y, z;

	public Location(World world, double x, double y, double z){
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld(){ return world; }
	public double getX(){ return x; }
	public double getY(){ return y; }
	public double getZ(){ return z; }
	public int getBlockX(){ return (int) Math.floor(x); }
	public int getBlockY(){ return (int) Math.floor(y); }
	public int getBlockZ(){ return (int) Math.floor(z); }
	public Block getBlock(){ return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

	public Location add(double x, double y, double z){
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}
	/**
	 * No world check here; Bukkit's own distance throws IllegalArgumentException when the two
	 * locations are in different worlds.
	 */
	public double distance(Location o){ return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z)); }
	public Location clone(){ return new Location(world, x, y, z); }

	@Override
	public boolean equals(Object o){
		if(!(o instanceof Location))
			return false;
		Location l = (Location) o;
		return world == l.world && x == l.x && y == l.y && z == l.z;
	}
	@Override
	public int hashCode(){ return Objects.hash(world, x, y, z); }
	@Override
	public String toString(){ return world.getName() + " " + x + "," + y + "," + z; }
}
