package com.jaltezo.gravitymachine.dhutils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Sets each block at once through the Bukkit API, without physics, and resends the touched chunks
 * on notifyClients.
 */
public class CraftMassBlockUpdate implements MassBlockUpdate {

	private final World world;
	/**
	 * Chunk x and z as a list, so equal pairs collapse and each chunk is resent once.
	 */
	private final Set<List<Integer>> touchedChunks = new HashSet<List<Integer>>();

	private CraftMassBlockUpdate(World world){
		this.world = world;
	}

	public static MassBlockUpdate createMassBlockUpdater(Plugin plugin, World world){
		return new CraftMassBlockUpdate(world);
	}

	@Override
	public boolean setBlock(int x, int y, int z, int blockId){
		return setBlock(x, y, z, blockId, 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean setBlock(int x, int y, int z, int blockId, int data){
		// The arithmetic shift floors, so x -1 gives chunk -1 and x 17 gives chunk 1.
		touchedChunks.add(Arrays.asList(x >> 4, z >> 4));
		// false turns physics off, so neighbours are not updated as each block is set.
		return world.getBlockAt(x, y, z).setTypeIdAndData(blockId, (byte) data, false);
	}

	@Override
	public void setRelightingStrategy(RelightingStrategy strategy){
		// the server relights each block as the Bukkit API sets it, so there is nothing to defer
	}

	@Override
	public void notifyClients(){
		for(List<Integer> chunk: touchedChunks)
			world.refreshChunk(chunk.get(0), chunk.get(1));
		// Cleared so the next call resends only the chunks touched since.
		touchedChunks.clear();
	}
}
