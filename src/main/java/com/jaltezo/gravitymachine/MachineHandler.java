/*
 * Keeps the plugin's machines in memory, keyed by base location, and saves them to or loads them
 * from Data/machines.yml under the plugin's data folder. Saving sorts the machines by owner and
 * writes each one under its owner's name with a per-owner number. Loading reads that file back and
 * registers each machine through addMachine. Locations are stored as text of the form world,x,y,z.
 */
package com.jaltezo.gravitymachine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

public class MachineHandler {

	/**
	 * Set from the static GravityMachine.plugin at creation, then replaced by the instance passed
	 * to the constructor.
	 */
	public GravityMachine plugin = GravityMachine.plugin;
	/**
	 * Keyed by each machine's base location, so a lookup must use a Location equal to that base
	 * location.
	 */
	private HashMap<Location,Machine> allMachines;
	
	public MachineHandler(GravityMachine instance){
		plugin = instance;
		allMachines = new HashMap<Location,Machine>();
	}

	public Machine getMachine(Location loc) {
		return allMachines.get(loc);
	}
	public void addMachine(Machine gMachine){
		// A machine whose base location is already a key replaces the machine stored there.
		allMachines.put(gMachine.getBaseLocation(), gMachine);
	}
	/**
	 * Removes whatever is stored under the given machine's base location and returns true only if
	 * that key existed.
	 */
	public boolean removeMachine(Machine gMachine){
		if(allMachines.containsKey(gMachine.getBaseLocation())){
			allMachines.remove(gMachine.getBaseLocation());
			return true;
		}
		return false;
	}
	public int getNumberOfMachines(){
		return allMachines.size();
	}
	public ArrayList<Machine> orderedMachineList(){
		ArrayList<Machine> list = new ArrayList<Machine>(allMachines.values());
		// Sorting by owner, ignoring case and then not, puts each owner's machines next to each other so the
		// per-owner numbering below can restart at 1.
		Collections.sort(list, new Comparator<Machine>() {
			@Override
			public int compare(Machine o1, Machine o2) {
				int byName = o1.getOwner().toLowerCase().compareTo(o2.getOwner().toLowerCase());
				return byName != 0 ? byName : o1.getOwner().compareTo(o2.getOwner());
			}
		});
		return list;
	}
	public void saveMachines(){
			File fileDirectory = new File(plugin.getDataFolder(), "Data");
    		if (!(fileDirectory.exists()))
        		fileDirectory.mkdir();
			File machineFile = new File(fileDirectory + "/machines.yml");
			if (!(machineFile.exists())) {
		        try {
		        	machineFile.createNewFile();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }	
			}
			else{
				// The existing file is emptied so that loadConfiguration below starts with no
				// entries and removed machines are not written back.
				PrintWriter writer = null;
				try {
					writer = new PrintWriter(machineFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				writer.print("");
				writer.close();
			}
			YamlConfiguration config = YamlConfiguration.loadConfiguration(machineFile);
			ArrayList<Machine> machineList = orderedMachineList();
			int machineNumber = 1;
			for(int i=0; i<machineList.size(); i++){
				Machine m = machineList.get(i);
				
				// For owners Alice, Alice and Bob, the keys become machines.Alice.1,
				// machines.Alice.2 and machines.Bob.1.
				config.set("machines."+m.getOwner()+"."+machineNumber+".baseLocation", locationToString(m.getBaseLocation()));
				config.set("machines."+m.getOwner()+"."+machineNumber+".beaconLocation", locationToString(m.getBeaconLocation()));
				config.set("machines."+m.getOwner()+"."+machineNumber+".leverLocation", locationToString(m.getLeverLocation()));
				config.set("machines."+m.getOwner()+"."+machineNumber+".topHeight", m.getTopHeightOfArea());
				config.set("machines."+m.getOwner()+"."+machineNumber+".timesUsed", m.getTimesUsed());
				
				//numbering restarts when the next machine belongs to a different owner
				machineNumber++;
				if(i < machineList.size()-1){
					if(!m.getOwner().equals(machineList.get(i+1).getOwner())){
						machineNumber = 1;
					}
				}
			}
			try {
				config.save(machineFile);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
	}
	public void loadMachines(){
		File fileDirectory = new File(plugin.getDataFolder(), "Data");
		// With no data folder or no file, nothing is loaded and the map keeps its current
		// contents.
		if(!fileDirectory.exists())
   			return;
		File machineFile = new File(fileDirectory + "/machines.yml");
		if(!machineFile.exists())
			return;
		YamlConfiguration config = YamlConfiguration.loadConfiguration(machineFile);
		loadMachinesFromConfig(config);	
	}
	private void loadMachinesFromConfig(YamlConfiguration config){
		if(config.getConfigurationSection("machines") == null)
			return;
		// Only the direct children are read: the owner names first, then each owner's machine
		// numbers, which serve only as keys.
		Set<String> allMachineOwners = config.getConfigurationSection("machines").getKeys(false);
		for(String machineOwner : allMachineOwners){
			Set<String> allMachineNumbers = config.getConfigurationSection("machines."+machineOwner).getKeys(false);
			for(String machineNumber : allMachineNumbers){
				
				Location baseLoc = locationFromString(config.getString("machines."+machineOwner+"."+machineNumber+".baseLocation"));
				// A machine whose world is not loaded cannot be found or saved, so it is skipped.
				if(baseLoc.getWorld() == null)
					continue;
				Location beaconLoc = locationFromString(config.getString("machines."+machineOwner+"."+machineNumber+".beaconLocation"));
				Location leverLoc = locationFromString(config.getString("machines."+machineOwner+"."+machineNumber+".leverLocation"));
				// A missing topHeight or timesUsed entry reads as 0.
				int topHeight = config.getInt("machines."+machineOwner+"."+machineNumber+".topHeight");
				int timesUsed = config.getInt("machines."+machineOwner+"."+machineNumber+".timesUsed");

				Machine gMachine = new Machine(machineOwner, baseLoc, beaconLoc, leverLoc);
				gMachine.setTopHeightOfArea(topHeight);
				gMachine.setTimesUsed(timesUsed);
				addMachine(gMachine);
			}
		}
	}
	
	private String locationToString(Location loc) {
		// Block coordinates are floored, so x = -3.2 is stored as -4 and any fraction is lost.
		return loc.getWorld().getName()+","+loc.getBlockX()+","+loc.getBlockY()+","+loc.getBlockZ();
	}

	private Location locationFromString(String s){
		//format: world,x,y,z
		String[] loc = s.split(",");
		// getWorld returns null when no loaded world has that name, which the loader checks for
		// the base location only.
		return new Location(plugin.getServer().getWorld(loc[0]), Double.parseDouble(loc[1]), Double.parseDouble(loc[2]), Double.parseDouble(loc[3]));	
	}
}
