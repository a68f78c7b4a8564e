package com.jaltezo.gravitymachine;

import java.io.Serializable;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A location kept by its world's name, so it outlives the world object.
 */
public class SerializableLocation implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String world;
	private final double x, y, z;

	public SerializableLocation(Location loc){
		// The location must have a world, or this throws NullPointerException.
		world = loc.getWorld().getName();
		x = loc.getX();
		y = loc.getY();
		z = loc.getZ();
	}

	public Location deserialize(){
		// Bukkit.getWorld gives null for a world that is not loaded.
		return new Location(Bukkit.getWorld(world), x, y, z);
	}
}
