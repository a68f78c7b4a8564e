package com.jaltezo.gravitymachine;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * A block's type and data as they were when it was logged, and the place it is to be set at.
 */
public class CustomBlock {

	private Location location;
	private final int materialId;
	private final byte data;

	@SuppressWarnings("deprecation")
	public CustomBlock(Block b){
		location = b.getLocation();
		// Type and data are copied now, so later changes to the block do not show here.
		materialId = b.getType().getId();
		data = b.getData();
	}

	/**
	 * Returns a copy, so callers may move it without shifting the stored place; setLocation keeps
	 * the given object itself.
	 */
	public Location getLocation(){ return location.clone(); }
	public void setLocation(Location location){ this.location = location; }
	public int getMaterialId(){ return materialId; }
	public byte getData(){ return data; }
}
