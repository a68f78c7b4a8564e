/*
 * Starts and stops the plug-in. onEnable copies config.yml into public static fields that the
 * other classes read, builds the Gravity Machine item and its crafting recipe, and looks up
 * WorldGuard. It then loads the saved machines into machineMap under "load" and only after that
 * builds and registers the listener. onDisable passes every machine the listener holds to a new
 * MachineHandler and saves them all.
 */
package com.jaltezo.gravitymachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

public class GravityMachine extends JavaPlugin {

	public static GravityMachine plugin;
	public static boolean usePerms;
	public static int machineUses;
	public static int heightOfLevitation;
	public static int radiusOfLevitation;
	public static ArrayList<Material> materialsToPlaceLast = new ArrayList<Material>();
	public static String gravityMessage;
	public static String breakMessage;
	public static File logFile;
	public static ItemStack gravityMachineItem;
	// null when WorldGuard is not installed
	public static WorldGuardPlugin WGApi;
	// "load" holds the machines read at start, the list the listener works on
	public static HashMap<String, ArrayList<Machine>> machineMap = new HashMap<String, ArrayList<Machine>>();

	private MachineListener listener;

	@Override
	public void onEnable(){
		plugin = this;
		// Writes the bundled config.yml only when the data folder has none, so an edited file is
		// kept and read on the next start.
		saveDefaultConfig();
		FileConfiguration config = getConfig();
		usePerms = config.getBoolean("use-permissions");
		machineUses = config.getInt("machine-uses");
		heightOfLevitation = config.getInt("height-of-levitation");
		radiusOfLevitation = config.getInt("radius-of-levitation");
		// The list is rebuilt because the field is static and would otherwise keep entries from an
		// earlier enable in the same JVM.
		materialsToPlaceLast = new ArrayList<Material>();
		// Material.valueOf throws IllegalArgumentException for a name that is not in the enum,
		// which stops onEnable at this point.
		for(String name: config.getStringList("materials-to-place-last"))
			materialsToPlaceLast.add(Material.valueOf(name));
		gravityMessage = config.getString("gravity-message");
		breakMessage = config.getString("break-message");
		logFile = new File(getDataFolder(), "log.txt");

		gravityMachineItem = new ItemStack(Material.BEACON);
		ItemMeta im = gravityMachineItem.getItemMeta();
		im.setDisplayName(ChatColor.GOLD + "Gravity Machine");
		// The second lore line carries the use count, for example "Uses left: 3" with machine-uses
		// 3, and the tests read it back at index 1.
		im.setLore(Arrays.asList(ChatColor.WHITE + "" + ChatColor.ITALIC + "'It glows ominously and parts spin inside'", ChatColor.GRAY + "Uses left: " + ChatColor.GREEN + machineUses));
		gravityMachineItem.setItemMeta(im);
		// Shapeless, so a beacon, an end stone and a lever in any grid slots craft the item.
		getServer().addRecipe(new ShapelessRecipe(gravityMachineItem).addIngredient(Material.BEACON).addIngredient(Material.ENDER_STONE).addIngredient(Material.LEVER));

		Plugin worldGuard = getServer().getPluginManager().getPlugin("WorldGuard");
		// instanceof is false for null as well as for any other class, so a missing plug-in leaves
		// WGApi null.
		WGApi = worldGuard instanceof WorldGuardPlugin ? (WorldGuardPlugin) worldGuard : null;

		MachineHandler handler = new MachineHandler(this);
		handler.loadMachines();
		machineMap.put("load", handler.orderedMachineList());
		listener = new MachineListener(this);
		getServer().getPluginManager().registerEvents(listener, this);
	}

	@Override
	public void onDisable(){
		MachineHandler handler = new MachineHandler(this);
		// allMachines is the listener's list, including machines placed or lifted since start.
		for(Machine m: listener.allMachines)
			handler.addMachine(m);
		handler.saveMachines();
	}
}
