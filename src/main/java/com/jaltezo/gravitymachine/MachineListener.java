/*
 * Builds, protects and runs a three-block machine (ender stone base, beacon above it, lever beside
 * it) that lifts a circular column of terrain by GravityMachine.heightOfLevitation. Placing a
 * gold-named beacon item calls setUpMachine, which records a Machine in allMachines.
 * Right-clicking its lever in onInteract first measures the column, then collects the blocks,
 * shifts the machine's stored locations and sends nearby entities away. It then calls
 * deleteBlocksQuickly, which blanks the old blocks and calls moveBlocksQuickly for the "first"
 * list and then the "last" list; that chain ends in teleportEntities. The handlers share state in
 * these fields: allMachines, the per-machine block lists, saved inventories keyed by destination,
 * damage-immune entities, and per-player sound task ids.
 */
package com.jaltezo.gravitymachine;

import com.jaltezo.gravitymachine.dhutils.CraftMassBlockUpdate;
import com.jaltezo.gravitymachine.dhutils.MassBlockUpdate;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.Lever;

public class MachineListener implements Listener {

	/**
	 * Set from the static GravityMachine.plugin at construction, then replaced by the instance the
	 * constructor receives.
	 */
	public GravityMachine plugin = GravityMachine.plugin;
	
	/**
	 * When machineMap has a "load" entry, the constructor makes this the list stored there, so
	 * machines added or removed here change that stored list as well.
	 */
	public ArrayList<Machine> allMachines = new ArrayList<Machine>();
	/**
	 * Read and written only through setMachineTaskID and getMachineTaskID; a missing key reads as
	 * task id 0.
	 */
	public HashMap<Location, Integer> machineTasks = new HashMap<Location, Integer>();

	/**
	 * Filled by logBlocksToBeMoved with the original blocks of one activation, then drained by
	 * deleteBlocksQuickly, which blanks each one.
	 */
	public HashMap<Machine, ArrayList<Block>> blocksToBeRemoved = new HashMap<Machine, ArrayList<Block>>();

	/**
	 * Entities sent away during an activation; onEntityDamage cancels all damage to them until
	 * teleportEntities removes them 20 ticks after bringing them back.
	 */
	public ArrayList<Entity> invincibleEntities = new ArrayList<Entity>();

	/**
	 * Keyed by a block's destination (its original location plus heightOfLevitation), so
	 * moveBlocksQuickly can look contents up by the location where it places the block.
	 */
	public HashMap<Location, ItemStack[]> inventoryLocations = new HashMap<Location, ItemStack[]>();
	/**
	 * Maps a player name to the repeating thunder-sound task started in logAllEntities;
	 * teleportEntities cancels that task but leaves the entry, which a later activation
	 * overwrites.
	 */
	public HashMap<String, Integer> playersInSoundLoop = new HashMap<String, Integer>();
	
	public MachineListener(GravityMachine instance){
		this.plugin =  instance;
		this.allMachines = getAllMachines();
	}
	
	/**
	 * Returns a new empty list when no machines were loaded under "load".
	 */
	public ArrayList<Machine> getAllMachines(){
		if(GravityMachine.machineMap.containsKey("load")){
			return GravityMachine.machineMap.get("load");
		}
		return new ArrayList<Machine>();
	}
	
	@EventHandler
	public void onBlockFromTo(BlockFromToEvent event){
		// Cancels liquid flowing into any lever block, so water or lava cannot wash away a
		// machine's lever.
		if(event.getToBlock().getType() == Material.LEVER){
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onCraft(CraftItemEvent event){	
		if(!(event.getWhoClicked() instanceof Player))
			return;
		Player player = (Player)event.getWhoClicked();
		if(event.getCurrentItem().getType() == Material.BEACON){
			ItemStack result = event.getCurrentItem();
			ItemMeta im = result.getItemMeta();
			if(im == null)
				return;
			if(im.getDisplayName() == null)
				return;
			// The item is identified only by its gold display name; onMachinePlace makes the same
			// check, but without case sensitivity.
			if(im.getDisplayName().equals(ChatColor.GOLD + "Gravity Machine")){
				// With usePerms off, any player may craft the item and no permission is checked.
				if(GravityMachine.usePerms && !player.hasPermission("gravitymachine.create")){
					event.setCancelled(true);
					event.setResult(Event.Result.DENY);
					player.sendMessage(ChatColor.RED + "You are not authorized to create gravity machines.");
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@EventHandler (priority = EventPriority.HIGHEST)
	public void machineDestroy(BlockBreakEvent event){
		// At HIGHEST priority this runs after most other handlers, so a break they already
		// cancelled is left alone.
		if(event.isCancelled())
			return;
		Block b = event.getBlock();
		Location loc = b.getLocation();
		Player player = event.getPlayer();
		//aka the machine's base
		if (b.getType() == Material.ENDER_STONE) {	
			// Linear scan; Location.equals needs the same world and exact coordinates, so only the
			// recorded base block matches.
			for(Machine m: allMachines){
				if(m.baseLoc.deserialize().equals(loc)){
					if(GravityMachine.usePerms && !player.hasPermission("gravitymachine.destroy")){
						event.setCancelled(true);
						player.sendMessage(ChatColor.RED + "You are not authorized to destroy gravity machines.");
						return;
					}
					
					// The beacon and lever are cleared by hand because cancelling the event below
					// stops the normal break.
					m.beaconLoc.deserialize().getBlock().setType(Material.AIR);
					m.leverLoc.deserialize().getBlock().setType(Material.AIR);
					
					// Remaining uses are stored in the lore so setUpMachine can restore the count;
					// with machineUses 5 and timesUsed 2 the lore reads 3.
					int usesLeft = GravityMachine.machineUses - m.timesUsed;
					for(ItemStack i: b.getDrops()){
						b.getDrops().remove(i);
					}
					// The base is set to air and the break cancelled, so the plugin decides what
					// drops instead of the normal block drop.
					b.setType(Material.AIR);
					event.setCancelled(true);
					
					// The shared GravityMachine.gravityMachineItem stack is edited in place and
					// then dropped, so its lore carries this machine's remaining uses.
					ItemStack machineItem = GravityMachine.gravityMachineItem;
					ItemMeta im = machineItem.getItemMeta();
					im.setDisplayName(ChatColor.GOLD + "Gravity Machine");
					ArrayList<String> lore = new ArrayList<String>();
					lore.add(ChatColor.WHITE + "" + ChatColor.ITALIC + "'It glows ominously and parts spin inside'");
					lore.add(ChatColor.GRAY + "Uses left: " + ChatColor.GREEN + usesLeft);
					im.setLore(lore);
					machineItem.setItemMeta(im);
					
					if(player.getGameMode() != GameMode.CREATIVE)
						b.getWorld().dropItemNaturally(loc, GravityMachine.gravityMachineItem);
					
					// Returning right after the removal ends the for-each loop, which would
					// otherwise throw ConcurrentModificationException on its next step over the
					// changed list.
					allMachines.remove(m);
					m = null;
					return;
				}
			}
		}
			
			//aka the machine's beacon
		else if (b.getType() == Material.BEACON) {
			// A machine's beacon and lever cannot be broken directly; only breaking the base
			// dismantles the machine.
			for(Machine m: allMachines){
				if(m.beaconLoc.deserialize().equals(loc)){
					event.setCancelled(true);
					player.sendMessage(ChatColor.RED + "You must break the body of the machine");
					return;
				}
			}
		}
		else if (b.getType() == Material.LEVER) {
			for(Machine m: allMachines){
				if(m.leverLoc.deserialize().equals(loc)){
					event.setCancelled(true);
					player.sendMessage(ChatColor.RED + "You must break the body of the machine");
					return;
				}
			}
		}
	}
	
	@EventHandler
	public void onEntityDamage(EntityDamageEvent event){
		if(invincibleEntities.contains(event.getEntity())){
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onInteract(PlayerInteractEvent event){
		final Player player = event.getPlayer();
		if(event.getAction() == Action.RIGHT_CLICK_BLOCK){
			if(event.getClickedBlock().getType() == Material.LEVER){
				Machine cMachine = null;
				// Finds the machine whose stored lever location equals the clicked block; a
				// permission refusal returns without cancelling the event, so the lever still
				// toggles.
				for(Machine m: allMachines){
					if(m.leverLoc.deserialize().equals(event.getClickedBlock().getLocation())){
						if(GravityMachine.usePerms && !player.hasPermission("gravitymachine.use")){
							player.sendMessage(ChatColor.RED + "You are not authorized to use gravity machines.");
							return;
						}
						cMachine = m;
						break;
					}
				}
				if(cMachine == null)
					return;
				final Machine currentMachine = cMachine;
				// inProgress rejects a second click while an activation's block work has not
				// finished.
				if(currentMachine.inProgress){
					player.sendMessage(ChatColor.GRAY + "This machine is already in progress.");
					event.setCancelled(true);
					return;
				}
				Location loc = currentMachine.baseLoc.deserialize();	
				
				// The lever's attached face leads to the base block, and one block down from it
				// gives centerLoc. With the base at (10,64,10), centerLoc is (10,63,10); it is
				// used for the height scan and the log line, while block collection starts from
				// the base location itself.
				Lever lever = (Lever) currentMachine.leverLoc.deserialize().getBlock().getState().getData();
				Location centerLoc = currentMachine.leverLoc.deserialize().getBlock().getRelative(lever.getAttachedFace()).getRelative(BlockFace.DOWN).getLocation();
			
				// Set before any scanning, so a refusal below has to reset it, as the
				// protected-blocks branch does.
				currentMachine.inProgress = true;
				calculateMachineTopHeight(currentMachine, centerLoc);
				
				logToFile(player.getName() + " turned on a Gravity Machine in world \"" + player.getWorld().getName() + "\" at Location: " + (int)centerLoc.getX() + "," + (int)centerLoc.getY() + "," + (int)centerLoc.getZ());
				
				// Returns null when WorldGuard refuses any source or destination block; nothing
				// has been moved at that point.
				HashMap<String, ArrayList<CustomBlock>> allBlocks = logBlocksToBeMoved(currentMachine, loc, player);
				if(allBlocks == null){
					event.setCancelled(true);
					player.sendMessage(ChatColor.RED + "The gravity machine did not activate because there are protected blocks in the area.");
					currentMachine.inProgress = false;
					return;
				}
				
				// The machine's own blocks lie inside the collected column and are moved up with
				// it, so its stored locations shift by the same amount before the blocks move.
				currentMachine.baseLoc = new SerializableLocation(currentMachine.baseLoc.deserialize().add(0, GravityMachine.heightOfLevitation, 0));
				currentMachine.beaconLoc = new SerializableLocation(currentMachine.beaconLoc.deserialize().add(0, GravityMachine.heightOfLevitation, 0));
				currentMachine.leverLoc = new SerializableLocation(currentMachine.leverLoc.deserialize().add(0, GravityMachine.heightOfLevitation, 0));
				// Compared against machineUses once the blocks are placed in moveBlocksQuickly;
				// reaching the limit removes the machine.
				currentMachine.timesUsed++;
				
				ArrayList<CustomEntity> allEntities = logAllEntities(currentMachine, player);

				// logBlocksToBeMoved has just stored this machine's list, so this is non-null
				// whenever allBlocks was.
				if(getBlocksToBeRemoved(currentMachine) != null){
					deleteBlocksQuickly(currentMachine, player, allEntities, allBlocks);
				}
				return;
			}
		}
	}
	
	@EventHandler (priority = EventPriority.HIGHEST)
	public void onMachinePlace(BlockPlaceEvent event){
		// Each null part found is only reported to the console; the method does not return here
		// and goes on to the checks below.
		if(event == null){
			plugin.getServer().getConsoleSender().sendMessage("[Gravity Machine]" + ChatColor.RED + " Event was null.");
		}
		else if(event.getBlock() == null)
			plugin.getServer().getConsoleSender().sendMessage("[Gravity Machine]" + ChatColor.RED + " Block was null.");
		else if(event.getPlayer() == null)
			plugin.getServer().getConsoleSender().sendMessage("[Gravity Machine]" + ChatColor.RED + " Player was null.");
		else if(event.getBlockAgainst() == null)
			plugin.getServer().getConsoleSender().sendMessage("[Gravity Machine]" + ChatColor.RED + " BlockAgainst was null.");
		else if(event.getBlockPlaced() == null)
			plugin.getServer().getConsoleSender().sendMessage("[Gravity Machine]" + ChatColor.RED + " Block placed was null.");
		else if(event.getBlockReplacedState() == null)
			plugin.getServer().getConsoleSender().sendMessage("[Gravity Machine]" + ChatColor.RED + " Block replaced state was null.");
		
		if(event.isCancelled())
			return;	
		// The check below reads the display name from a copy of the held item.
		ItemStack iih = new ItemStack(event.getItemInHand());
		if(iih.getItemMeta() != null){
			if(iih.getItemMeta().getDisplayName() != null){
				if(iih.getItemMeta().getDisplayName().equalsIgnoreCase(ChatColor.GOLD + "Gravity Machine")){
					// The held item must also be a beacon, so a renamed item of another type is
					// placed normally.
					if(event.getPlayer().getItemInHand().getType() != Material.BEACON){
						return;
					}
					if(GravityMachine.usePerms && !event.getPlayer().hasPermission("gravitymachine.create")){
						event.setCancelled(true);
						event.getPlayer().sendMessage(ChatColor.RED + "You are not authorized to create gravity machines.");
					}
					else{
						// setUpMachine turns the placed block into the base; on failure the
						// placement is cancelled and the world is not changed.
						boolean setUp = setUpMachine(event.getBlock().getLocation(), event.getPlayer(), event.getItemInHand());
						if(!setUp){
							event.getPlayer().sendMessage(ChatColor.RED + "The gravity machine cannot be set up here. The area is not clear.");
							event.setCancelled(true);
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns false without changing the world unless the block above is replaceable and one side
	 * has room for the lever; clearLocs is only ever 0 or 1.
	 */
	public boolean setUpMachine(Location setupLoc, Player player, ItemStack machineItem){		
		Block baseBlock = setupLoc.getBlock();	
		Block beaconBlock = baseBlock.getRelative(BlockFace.UP);
		int clearLocs = 0;
		if(beaconBlock.getType() == Material.AIR || beaconBlock.getType() == Material.WATER || beaconBlock.getType() == Material.STATIONARY_WATER || beaconBlock.getType() == Material.LONG_GRASS)
			clearLocs++;
		if(clearLocs == 1){
			Block leverBlock = getClearBlockForLever(baseBlock);
			if(leverBlock == null){
				return false;
			}
			// The placed beacon's spot becomes the ender stone base and the beacon goes one block
			// above it.
			baseBlock.setType(Material.ENDER_STONE);
			beaconBlock.setType(Material.BEACON);
			leverBlock.setType(Material.LEVER);
			
			// Finds which side of the lever the base lies on (distance 0 means that neighbour is
			// the base) and turns the lever to face that way. A lever placed north of the base has
			// the base as its SOUTH neighbour, so it is set with NORTH.
			if(leverBlock.getRelative(BlockFace.NORTH).getLocation().distance(baseBlock.getLocation()) == 0){
				setDirectionOfLever(leverBlock, BlockFace.SOUTH);
			}
			else if(leverBlock.getRelative(BlockFace.EAST).getLocation().distance(baseBlock.getLocation()) == 0){
				setDirectionOfLever(leverBlock, BlockFace.WEST);
			}
			else if(leverBlock.getRelative(BlockFace.SOUTH).getLocation().distance(baseBlock.getLocation()) == 0){
				setDirectionOfLever(leverBlock, BlockFace.NORTH);
			}
			else if(leverBlock.getRelative(BlockFace.WEST).getLocation().distance(baseBlock.getLocation()) == 0){
				setDirectionOfLever(leverBlock, BlockFace.EAST);
			}
		  
			SerializableLocation serBeaconLoc = new SerializableLocation(beaconBlock.getLocation());
			SerializableLocation serBaseLoc = new SerializableLocation(baseBlock.getLocation());
			SerializableLocation serLeverLoc = new SerializableLocation(leverBlock.getLocation());
			Machine m = new Machine(serBaseLoc, serBeaconLoc, serLeverLoc);
			m.owner = player.getName();
			ItemMeta im = machineItem.getItemMeta();
			List<String> lore = im.getLore();
			// Reads the remaining uses from the last word of the second lore line, dropping its
			// two-character colour code. "Uses left: §a3" gives "3", and with machineUses 5 the
			// machine starts at timesUsed 2. The item must carry lore with such a second line.
			String[] usesLine = lore.get(1).split("\\s+");
			String usesString = usesLine[usesLine.length - 1].substring(2);
			int uses = GravityMachine.machineUses - Integer.parseInt(usesString);
			m.timesUsed = uses;
			allMachines.add(m);
			
		}else{
			return false;
		}
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public Block getClearBlockForLever(Block b){
		Block nb = b.getRelative(BlockFace.NORTH);
		Block eb = b.getRelative(BlockFace.EAST);
		Block sb = b.getRelative(BlockFace.SOUTH);
		Block wb = b.getRelative(BlockFace.WEST);
		// Sides are tried in the order north, east, south, west, and the first one whose block is
		// air, water, tall grass or snow is returned; null means no side is free.
		if(nb.getType() == Material.AIR || nb.getType() == Material.WATER || nb.getType() == Material.STATIONARY_WATER || nb.getType() == Material.LONG_GRASS){
			return nb;
		}
		else if(nb.getType() == Material.AIR || nb.getType() == Material.WATER || nb.getType() == Material.STATIONARY_WATER || nb.getType() == Material.LONG_GRASS || nb.getType() == Material.SNOW){
			return nb;
		}
		else if(eb.getType() == Material.AIR || eb.getType() == Material.WATER || eb.getType() == Material.STATIONARY_WATER || eb.getType() == Material.LONG_GRASS || eb.getType() == Material.SNOW){
			return eb;
		}
		else if(sb.getType() == Material.AIR || sb.getType() == Material.WATER || sb.getType() == Material.STATIONARY_WATER || sb.getType() == Material.LONG_GRASS || sb.getType() == Material.SNOW){
			return sb;
		}
		else if(wb.getType() == Material.AIR || wb.getType() == Material.WATER || wb.getType() == Material.STATIONARY_WATER || wb.getType() == Material.LONG_GRASS || wb.getType() == Material.SNOW){
			return wb;
		}
		return null;
	}
	
	public void calculateMachineTopHeight(Machine m, Location l){
		int radius = GravityMachine.radiusOfLevitation;
		int rsquared = radius*radius;
		int highestY = 0;
		World world= l.getWorld();
		double i = l.getX();
		double k = l.getZ();
		// Loops run from -radius up to radius-1, so radius 2 scans offsets -2..1 on each axis
		// within the disc x²+z² ≤ 4.
		for(int x = -radius; x < radius; x++){							
			for(int z = -radius; z < radius; z++){
				if(x*x + z*z <= rsquared){
					if(world.getHighestBlockYAt((int)i + x, (int)k + z) > highestY){
						highestY = world.getHighestBlockYAt((int)i + x, (int)k + z);
					}
				}
			}
		}
		// This highest surface Y is used by logBlocksToBeMoved as the number of layers to scan
		// upward from the base, and by logAllEntities as the vertical half-size of its search box.
		m.topHeightOfArea = highestY;
	}
	
	@SuppressWarnings("deprecation")
	public HashMap<String, ArrayList<CustomBlock>> logBlocksToBeMoved(Machine m, Location l, Player player){	
		//blocks that need to have an item drop first are in their own list and are placed last
		ArrayList<Block> placeFirstBlocks = new ArrayList<Block>();
		ArrayList<Block> placeLastBlocks = new ArrayList<Block>();
		ArrayList<Material> placeLastMats = GravityMachine.materialsToPlaceLast;
		
		double i = l.getX();
		double j = l.getY();
		double k = l.getZ();
		World world = l.getWorld();

		int r = GravityMachine.radiusOfLevitation;
		int rsquared = r * r;
		int affected = 0;
		int maxHeight = m.topHeightOfArea;
		long startTime = System.nanoTime();
		// First pass: a cylinder of the machine's radius rising topHeightOfArea layers from the
		// base's Y.
		for (int y = 0; y < maxHeight; y++) {
			for (int x = -r; x < r; x++) {								
				for (int z = -r; z < r; z++) {	
					if (x * x + z * z <= rsquared) {										
						Location loc = new Location(world, i + x, j + y, k + z);
						Block b = loc.getBlock();
						
						// Any refused block, at its current place or at its destination above,
						// aborts the whole activation by returning null before anything is stored.
						if (GravityMachine.WGApi != null) // if worldguard not found don't call it
							if(!GravityMachine.WGApi.canBuild(player, b) || !GravityMachine.WGApi.canBuild(player, b.getLocation().add(0, GravityMachine.heightOfLevitation, 0))){
								return null;
							}
						// Air and bedrock are never collected, so they are neither blanked nor
						// copied upward.
						if(b.getType() == Material.AIR){
							continue;
						}
						else if(b.getType() == Material.BEDROCK){
							continue;
						}
						else{
							if(placeLastMats.contains(b.getType())){
								placeLastBlocks.add(b);
							}
							else{
								placeFirstBlocks.add(b);
							}
							affected++;
						}
					}
				}
			}
		}
		
		// Second pass: the lower half of a sphere of the same radius under the base, so the lifted
		// piece has a rounded bottom.
		for (int y = -r; y < r; y++) {	
			for (int x = -r; x < r; x++) {								
				for (int z = -r; z < r; z++) {	
					if (x * x + y * y + z * z <= rsquared) {
						// Keeps only offsets with y ≤ 0, the layers at and below the base.
						if (j + y <= j) {
							Location loc = new Location(world, i + x, j + y, k + z);
							Block b = loc.getBlock();
							
							if (GravityMachine.WGApi != null) // if worldguard not found don't call it
								if(!GravityMachine.WGApi.canBuild(player, b) || !GravityMachine.WGApi.canBuild(player, b.getLocation().add(0, GravityMachine.heightOfLevitation, 0))){
									return null;
								}
							if(b.getType() == Material.AIR){
								continue;
							}
							else if(b.getType() == Material.BEDROCK){
								continue;
							}
							else{
								if(placeLastMats.contains(b.getType())){
									placeLastBlocks.add(b);
								}
								else{
									placeFirstBlocks.add(b);
								}
								affected++;
							}
						}
					}
				}
			}
		}
		
		// Both lists are ordered by the same comparator before conversion, and each list is placed
		// in the resulting order by moveBlocksQuickly.
		Collections.sort(placeFirstBlocks, new BlockHeightLowestToHighest());
		Collections.sort(placeLastBlocks, new BlockHeightLowestToHighest());
		
		ArrayList<CustomBlock> blocksMapFirst = new ArrayList<CustomBlock>();
		for(Block b: placeFirstBlocks){
			// Each CustomBlock takes the block's type and data from its current place, then its
			// location is moved up by heightOfLevitation to mark where it will be placed.
			CustomBlock cb = new CustomBlock(b);
			Location loc = cb.getLocation();
			loc.add(0, GravityMachine.heightOfLevitation, 0);
			cb.setLocation(loc);
			blocksMapFirst.add(cb);
		}
		
		ArrayList<CustomBlock> blocksMapLast = new ArrayList<CustomBlock>();
		for(Block b: placeLastBlocks){
			CustomBlock cb = new CustomBlock(b);
			Location loc = cb.getLocation();
			loc.add(0, GravityMachine.heightOfLevitation, 0);
			cb.setLocation(loc);
			blocksMapLast.add(cb);
			// Only blocks in the place-last list have their inventory contents saved, under the
			// destination location.
			saveInventory(b, loc);
		}
		
		HashMap<String, ArrayList<CustomBlock>> allBlocksMap = new HashMap<String, ArrayList<CustomBlock>>();
		allBlocksMap.put("first", blocksMapFirst);
		allBlocksMap.put("last", blocksMapLast);
		
		// The machine's entry is placeFirstBlocks itself. deleteBlocksQuickly later empties it,
		// and the map entry for the machine with it.
		placeFirstBlocks.addAll(placeLastBlocks);
		// The machine's list holds both groups, so every collected block is blanked before any
		// block is placed.
		blocksToBeRemoved.put(m, placeFirstBlocks);
		
		long endTime = System.nanoTime();
		long duration = endTime - startTime;
		// Nanoseconds divided by 10^9 give seconds for the log line.
		double elapsedTime = duration/1000000000.0;
		logToFile("Machine Logged " + affected + " blocks in " + elapsedTime + " seconds.");
		return allBlocksMap;
	}
	
	public ArrayList<CustomEntity> logAllEntities(Machine m, Player p){
		// The search box is centred on the activating player, not on the machine, and reaches
		// radius blocks across and topHeightOfArea blocks up and down; the player is not among the
		// results.
		List<Entity> allInArea = p.getNearbyEntities(GravityMachine.radiusOfLevitation, m.topHeightOfArea, GravityMachine.radiusOfLevitation);
		ArrayList<CustomEntity> loggedEntities = new ArrayList<CustomEntity>();
		for(Entity e: allInArea){
			if(e instanceof Player){
				Player otherPlayer = (Player)e;
				otherPlayer.sendMessage(ChatColor.GRAY + p.getName() + " has turned on a gravity machine near you!");
				otherPlayer.sendMessage(ChatColor.GOLD + GravityMachine.gravityMessage);
			}
			CustomEntity ce = new CustomEntity(e);
			loggedEntities.add(ce);
			// Each found entity is moved to Y 90000 at the same X and Z, out of the column while
			// it moves, and made immune to damage.
			Location toPort = new Location(e.getWorld(), e.getLocation().getX(), 90000, e.getLocation().getZ());
			e.teleport(toPort);
			invincibleEntities.add(e);
		}
		
			CustomEntity ce = new CustomEntity(p);
			loggedEntities.add(ce);
			Location toPort = new Location(p.getWorld(), p.getLocation().getX(), 90000, p.getLocation().getZ());
			p.teleport(toPort);
			p.sendMessage(ChatColor.GOLD + GravityMachine.gravityMessage);
			invincibleEntities.add(p);
		
			// A thunder sound plays to the activating player at once and then every 40 ticks until
			// teleportEntities cancels the task.
			int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable(){

				@Override
				public void run() {
					p.playSound(p.getLocation(), Sound.AMBIENCE_THUNDER, 10, 1);	
				}
				
			}, 0, 40);

			playersInSoundLoop.put(p.getName(), taskId);
		return loggedEntities;
	}
	
	public void teleportEntities(Machine m, ArrayList<CustomEntity> allEntities){
		int moved = 0;
		for(CustomEntity ce: allEntities){
			// The destination is the entity's recorded location raised by heightOfLevitation,
			// matching how far the blocks moved.
			Location newLoc = ce.getLocation().add(0, GravityMachine.heightOfLevitation, 0);
			// An entity returns to the raised spot only if there is a non-air block under it
			// there; otherwise it goes back to its recorded original location, and only the raised
			// case counts toward moved.
			if(newLoc.getBlock().getRelative(BlockFace.DOWN).getType() != Material.AIR){
				final Entity e = ce.getEntity();
				if(e != null){				
					if(e instanceof Player){
						Player p = (Player)e;
						Bukkit.getScheduler().cancelTask(getSoundTask(p.getName()));
					}
					e.teleport(newLoc);
					moved++;
					// Damage immunity lasts 20 more ticks after landing before the entity is
					// removed from invincibleEntities.
					Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					    @Override
					    public void run() {
					    	if(invincibleEntities.contains(e)){
					    		invincibleEntities.remove(e);
					    	}
					    }
					}, 20L);
				}
			}
			else{
				final Entity e = ce.getEntity();
				if(e != null){
					if(e instanceof Player){
						Player p = (Player)e;
						Bukkit.getScheduler().cancelTask(getSoundTask(p.getName()));
					}
					// The fallback sends the entity back to the location recorded before it was
					// sent away.
					e.teleport(ce.getLocation());
					
					Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					    @Override
					    public void run() {
					    	if(invincibleEntities.contains(e)){
					    		invincibleEntities.remove(e);
					    	}
					    }
					}, 20L);
				}
			}
		}
		logToFile("Teleported " + moved + " entities to the new block locations.");
	}
	
	public void moveBlocksQuickly(final Machine m, final Player p, final HashMap<String, ArrayList<CustomBlock>> allBlocks, final String order, final ArrayList<CustomEntity> allEntities){
		// Lighting is recalculated later through the deferred strategy rather than after every
		// block.
		MassBlockUpdate mbu = CraftMassBlockUpdate.createMassBlockUpdater(this.plugin, p.getWorld());
		mbu.setRelightingStrategy(MassBlockUpdate.RelightingStrategy.DEFERRED);
		// The chosen list is consumed: each placed entry is removed from index 0, so an
		// activation's block lists cannot be used twice.
		ArrayList<CustomBlock> blocksMap = allBlocks.get(order);
		while(blocksMap.size() > 0){
			CustomBlock cb = blocksMap.get(0);
			Block b = cb.getLocation().getBlock();
			// Writes the saved type id and data at the destination location held by the
			// CustomBlock.
			mbu.setBlock(b.getX(), b.getY(), b.getZ(), cb.getMaterialId(), cb.getData());
			if(b.getState() instanceof InventoryHolder){
				InventoryHolder ih = (InventoryHolder)b.getState();
				// Contents are restored only when saveInventory stored some under this destination
				// location.
				if(getInventoryContents(cb.getLocation()) != null){	
						ih.getInventory().setContents(getInventoryContents(cb.getLocation()));
				}
			}
			blocksMap.remove(0);
		}
		if(blocksMap.size() <= 0){
			//the whole list is placed
			//first done, now second
			if(order.equals("first")){
				// The "first" call places its list and then calls itself once for "last"; the
				// "last" call runs the remaining steps.
				moveBlocksQuickly(m, p, allBlocks, "last", allEntities);
			}
			else{
				// After the final allowed use the machine's raised base, beacon and lever are
				// cleared and it leaves allMachines.
				if(m.timesUsed >= GravityMachine.machineUses){
					m.leverLoc.deserialize().getBlock().setType(Material.AIR);
					m.baseLoc.deserialize().getBlock().setType(Material.AIR);
					m.beaconLoc.deserialize().getBlock().setType(Material.AIR);
					allMachines.remove(m);
					p.sendMessage(ChatColor.GRAY + GravityMachine.breakMessage);
				}
				// Clients are notified before entities are brought back, so players land on
				// terrain they can already see.
				mbu.notifyClients();
				teleportEntities(m, allEntities);
			}
		}
	}
	
	public void deleteBlocksQuickly(final Machine m, final Player p, final ArrayList<CustomEntity> allEntities, final HashMap<String, ArrayList<CustomBlock>> allBlocksMap){
			MassBlockUpdate mbu = CraftMassBlockUpdate.createMassBlockUpdater(this.plugin, p.getWorld());
			mbu.setRelightingStrategy(MassBlockUpdate.RelightingStrategy.DEFERRED);
			ArrayList<Block> allBlocks = getBlocksToBeRemoved(m);
			// Blocks are blanked in the order set by BlockHeightHighestToLowest, and every one is
			// set to id 0.
			Collections.sort(allBlocks, new BlockHeightHighestToLowest());
			while(allBlocks.size() > 0){
				Block b = allBlocks.get(0);
				// Removing from index 0 empties the list stored in blocksToBeRemoved for this
				// machine.
				mbu.setBlock(b.getX(), b.getY(), b.getZ(), 0);
				allBlocks.remove(0);
			}
			//every old block is blanked
			if(allBlocks.size() <= 0){
				// inProgress is cleared before placement starts; the whole chain then runs in this
				// same call.
				m.inProgress = false;
				moveBlocksQuickly(m, p, allBlocksMap, "first", allEntities);
			}
	}
	
	
	//Fills a lower hemisphere with the held material; returns the time taken in seconds
	public double createHemiSphere(Player p, Location l, int radius){		
		double i = l.getX();
		double j = l.getY();
		double k = l.getZ();
		World world = l.getWorld();
		// Falls back to stone if the held item type is null.
		Material mat = p.getItemInHand().getType();
		if(mat == null)
			mat = Material.STONE;

		int r = radius;
		int rsquared = r * r;
		int affected = 0;

		long startTime = System.nanoTime();
		for (int x = -r; x < r; x++) {								
			for (int y = -r; y < r; y++) {	
				for (int z = -r; z < r; z++) {	
					// Keeps points inside the sphere at offsets y ≤ 0. For radius 1 the offsets
					// are -1..0, and the points kept are the centre and its west, lower and north
					// neighbours, 4 blocks in all.
					if (x * x + y * y + z * z <= rsquared) {
						if (j + y <= j) {
							Location loc = new Location(world, i + x, j + y, k + z);
							loc.getBlock().setType(mat);
							affected++;
						}
					}
				}
			}
		}
		long endTime = System.nanoTime();
		long duration = endTime - startTime;
		double elapsedTime = duration/1000000000.0;
		p.sendMessage("Replaced " + affected + " blocks in " + elapsedTime + " seconds.");
		return elapsedTime;
	}
	
	//Fills a cylinder with the held material; returns the time taken in seconds
	public double createCylinder(Player p, Location l, int radius, int height){		
		double i = l.getX();
		double j = l.getY();
		double k = l.getZ();
		World world = l.getWorld();
		int r = radius;
		int rsquared = r * r;
		
		long sTime = System.nanoTime();
		int highestY = 0;
		// This first loop only finds and reports the highest surface block over the disc; the Y in
		// each location is ignored by getHighestBlockYAt.
		for(int x = -r; x < r; x++){							
			for(int z = -r; z < r; z++){
				if(x*x + z*z <= rsquared){
						Location loc = new Location(world, i + x, height, k + z);
						if(world.getHighestBlockYAt(loc) > highestY){
							highestY = world.getHighestBlockYAt(loc);
						}
				}
			}
		}
		p.sendMessage("The highest block in the circular area is at level " + highestY);
		long eTime = System.nanoTime();
		long dur = eTime - sTime;
		double tTime = dur/1000000000.0;
		p.sendMessage("Went through all top blocks in " + tTime + " seconds.");
		
		Material mat = p.getItemInHand().getType();
		int affected = 0;
		
		long startTime = System.nanoTime();
		// Fills height layers upward from l's Y. Radius 1 covers 3 columns (offsets (0,0), (-1,0)
		// and (0,-1)), so height 2 replaces 6 blocks.
		for(int x = -r; x < r; x++){	
			for (int y = 0; y < height; y++) {								
				for (int z = -r; z < r; z++) {	
						if((x*x + z*z <= rsquared)){
							Location loc = new Location(world, i + x, j + y, k + z);
							loc.getBlock().setType(mat);
							affected++;
						}
				}
			}
		}
		long endTime = System.nanoTime();
		long duration = endTime - startTime;
		double elapsedTime = duration/1000000000.0;
		p.sendMessage("Replaced " + affected + " blocks in " + elapsedTime + " seconds.");
		return elapsedTime;
	}
	
	public void saveInventory(Block b, Location futureLoc){
		if(b.getState() instanceof InventoryHolder){
			InventoryHolder ih = (InventoryHolder)b.getState();
			// The contents are a snapshot taken before the block is blanked; a later save for the
			// same destination replaces it.
			this.inventoryLocations.put(futureLoc, ih.getInventory().getContents());

		}
	}

	public void logToFile(String string){
	    try
	    {
	 // append a timestamped line to the log file

	        PrintWriter writer = new PrintWriter(new FileWriter(GravityMachine.logFile, true), true); 
	 
	        // Each call opens the file in append mode and closes it again; an empty string writes
	        // just a line break.
	        if(string.equals("")){
	        	writer.write(System.getProperty("line.separator"));
	        }
	        else{
	            Date dt = new Date();
	            SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	        	String time = df.format(dt);
	        	writer.write(time + " [LOG] " + string);
	        	writer.write(System.getProperty("line.separator"));

	        }
	 
	        writer.close();
	    } 
	    catch (IOException e)
	    {
	        //the log file couldn't be opened or written
	        plugin.getServer().getLogger().warning("[GravityMachine] An error occurred while writing to the log!");
	    }  
	}
	
	public void setDirectionOfLever(Block lever, BlockFace bf){
		// Each of the four horizontal faces maps to a raw lever data byte; any other face leaves
		// the block's data unchanged.
		if(bf == BlockFace.NORTH)
			lever.setData((byte) 4);
		else if(bf == BlockFace.EAST)
			lever.setData((byte) 1);
		else if(bf == BlockFace.SOUTH)
			lever.setData((byte) 3);
		else if(bf == BlockFace.WEST)
			lever.setData((byte) 2);
	}
	
	/**
	 * Returns 0 when the player has no recorded task, and teleportEntities passes that value to
	 * cancelTask.
	 */
	public Integer getSoundTask(String s){
		if(this.playersInSoundLoop.containsKey(s))
			return this.playersInSoundLoop.get(s);
		return 0;
	}
	
	/**
	 * Returns null when nothing was saved for this location; moveBlocksQuickly then leaves the
	 * inventory as placed.
	 */
	public ItemStack[] getInventoryContents(Location loc){
		if(this.inventoryLocations.containsKey(loc))
			return this.inventoryLocations.get(loc);
		return null;
	}
	
	/**
	 * Returns null for a machine that logBlocksToBeMoved has not yet collected blocks for.
	 */
	public ArrayList<Block> getBlocksToBeRemoved(Machine m){
		if(this.blocksToBeRemoved.containsKey(m))
			return this.blocksToBeRemoved.get(m);
		return null;
	}
	
	public void setMachineTaskID(Location loc, Integer in){
		//cancel any active task
		this.plugin.getServer().getScheduler().cancelTask(this.getMachineTaskID(loc));
		// The previous task for this location, or 0 if none is recorded, is cancelled before the
		// new id replaces it.
		this.machineTasks.put(loc, in);
	}
	
	public Integer getMachineTaskID(Location loc){
		if(this.machineTasks.containsKey(loc))
			return this.machineTasks.get(loc);
		return 0;
	}
}
