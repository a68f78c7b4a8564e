// Stand-in for Bukkit's Lever: the side it hangs on, read from its data byte.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Lever extends MaterialData {
	public Lever(Material type, byte data){ super(type, data); }

	/** Data 1 to 4 face east, west, south and north, so the lever hangs on the opposite side. */
	public BlockFace getAttachedFace(){
		switch(getData() & 7){
		case 1: return BlockFace.WEST;
		case 2: return BlockFace.EAST;
		case 3: return BlockFace.NORTH;
		case 4: return BlockFace.SOUTH;
		case 5: case 6: return BlockFace.DOWN;
		default: return BlockFace.UP;
		}
	}
}
