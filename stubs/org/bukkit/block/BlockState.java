// Stand-in for Bukkit's BlockState: a block's type and data as they were when it was taken.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.material.Lever;
import org.bukkit.material.MaterialData;

public class BlockState {
	private final Block block;
	private final Material type;
	private final byte data;

	public BlockState(Block block){
		this.block = block;
		this.type = block.getType();
		this.data = block.getData();
	}

	public Block getBlock(){ return block; }
	public MaterialData getData(){ return type == Material.LEVER ? new Lever(type, data) : new MaterialData(type, data); }
	/** Puts the taken type and data back into the world. */
	public boolean update(boolean force){ return block.setTypeIdAndData(type.getId(), data, false); }
}
