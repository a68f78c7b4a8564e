// Stand-in for Bukkit's Entity: something at a place in a world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
	private Location location;

	/** The entity joins the world it stands in. */
	public Entity(Location location){
		this.location = location.clone();
		location.getWorld().getEntities().add(this);
	}

	public World getWorld(){ return location.getWorld(); }
	public Location getLocation(){ return location.clone(); }
	public boolean teleport(Location location){
		this.location = location.clone();
		return true;
	}
	/** The other entities of the world within x, y and z of this one. */
	public List<Entity> getNearbyEntities(double x, double y, double z){
		List<Entity> near = new ArrayList<Entity>();
		// Compares positions here, where Bukkit grows this entity's bounding box, so wider
		// entities reach further.
		for(Entity e: getWorld().getEntities())
			if(e != this && Math.abs(e.location.getX() - location.getX()) <= x && Math.abs(e.location.getY() - location.getY()) <= y
					&& Math.abs(e.location.getZ() - location.getZ()) <= z)
				near.add(e);
		return near;
	}
}
