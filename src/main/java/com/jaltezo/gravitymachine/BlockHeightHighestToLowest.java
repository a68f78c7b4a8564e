/*
 * Orders blocks by height, highest first, as a Comparator for sorting.
 */
package com.jaltezo.gravitymachine;

import java.util.Comparator;

import org.bukkit.block.Block;

public class BlockHeightHighestToLowest implements Comparator<Block> {
	@Override
	public int compare(Block b1, Block b2){
		return Integer.compare(b2.getY(), b1.getY());
	}
}
