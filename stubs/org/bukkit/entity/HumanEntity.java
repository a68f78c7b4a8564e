// Stand-in for Bukkit's HumanEntity.
package org.bukkit.entity;

import org.bukkit.Location;

public class HumanEntity extends Entity {
	public HumanEntity(Location location){ super(location); }
}
