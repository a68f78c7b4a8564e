package com.jaltezo.gravitymachine.dhutils;

/**
 * Sets many blocks of one world, then tells the clients once.
 */
public interface MassBlockUpdate {

	/**
	 * The only strategy, and CraftMassBlockUpdate ignores whichever is set.
	 */
	enum RelightingStrategy { DEFERRED }

	boolean setBlock(int x, int y, int z, int blockId);
	boolean setBlock(int x, int y, int z, int blockId, int data);
	void setRelightingStrategy(RelightingStrategy strategy);
	void notifyClients();
}
