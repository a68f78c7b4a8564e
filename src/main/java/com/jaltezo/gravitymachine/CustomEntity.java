package com.jaltezo.gravitymachine;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * An entity and where it stood when it was logged.
 */
public class CustomEntity {

	private final Entity entity;
	private final Location location;

	public CustomEntity(Entity e){
		entity = e;
		// Where the entity stood at this moment; the entity may move on afterwards.
		location = e.getLocation();
	}

	public Location getLocation(){ return location.clone(); }
	public Entity getEntity(){ return entity; }
}
