// Replacement for the WorldGuard plug-in: owned cuboid regions, and who may build where.
package com.sk89q.worldguard.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
	// {owner, one corner, the opposite corner}
	private final List<Object[]> regions = new ArrayList<Object[]>();

	/** Protects the blocks between two corners, both included, for their owner. */
	public void addRegion(String owner, Location corner, Location opposite){ regions.add(new Object[]{owner, corner, opposite}); }

	public boolean canBuild(Player player, Block block){ return canBuild(player, block.getLocation()); }
	/** False inside a region that the player does not own. */
	public boolean canBuild(Player player, Location loc){
		for(Object[] region: regions){
			Location a = (Location) region[1], b = (Location) region[2];
			if(loc.getWorld() == a.getWorld() && !region[0].equals(player.getName()) && between(loc.getBlockX(), a.getBlockX(), b.getBlockX())
					&& between(loc.getBlockY(), a.getBlockY(), b.getBlockY()) && between(loc.getBlockZ(), a.getBlockZ(), b.getBlockZ()))
				return false;
		}
		return true;
	}
	private static boolean between(int v, int a, int b){ return v >= Math.min(a, b) && v <= Math.max(a, b); }
}
