/*
 * Holds one placed machine: its base, beacon and lever positions kept by world name, its owner,
 * its use count, the height it recorded and whether a lift is under way. Each getter builds a new
 * Location, so changing a returned one leaves the machine as it was.
 */
package com.jaltezo.gravitymachine;

import org.bukkit.Location;

public class Machine {

	public SerializableLocation baseLoc;
	public SerializableLocation beaconLoc;
	public SerializableLocation leverLoc;
	public int timesUsed;
	// the highest ground over the machine's disc when it was last turned on
	public int topHeightOfArea;
	public boolean inProgress;
	public String owner;

	/**
	 * Leaves owner null and the counters at zero. The other constructor adds the owner.
	 */
	public Machine(SerializableLocation baseLoc, SerializableLocation beaconLoc, SerializableLocation leverLoc){
		this.baseLoc = baseLoc;
		this.beaconLoc = beaconLoc;
		this.leverLoc = leverLoc;
	}

	/**
	 * Converts each Location at once, so the world must be loaded when the machine is made.
	 */
	public Machine(String owner, Location baseLoc, Location beaconLoc, Location leverLoc){
		this(new SerializableLocation(baseLoc), new SerializableLocation(beaconLoc), new SerializableLocation(leverLoc));
		this.owner = owner;
	}

	public Location getBaseLocation(){ return baseLoc.deserialize(); }
	public Location getBeaconLocation(){ return beaconLoc.deserialize(); }
	public Location getLeverLocation(){ return leverLoc.deserialize(); }
	public String getOwner(){ return owner; }
	public int getTimesUsed(){ return timesUsed; }
	public void setTimesUsed(int timesUsed){ this.timesUsed = timesUsed; }
	public int getTopHeightOfArea(){ return topHeightOfArea; }
	public void setTopHeightOfArea(int topHeightOfArea){ this.topHeightOfArea = topHeightOfArea; }
}
