// Stand-in for a Bukkit server: its worlds, plug-ins, scheduler, recipes and console.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final List<World> worlds = new ArrayList<World>();
	private final List<Recipe> recipes = new ArrayList<Recipe>();
	private final PluginManager pluginManager;
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ConsoleCommandSender console = new ConsoleCommandSender();

	/** Plug-ins keep their data in folders named after them in pluginsFolder. */
	public Server(File pluginsFolder){
		pluginManager = new PluginManager(this, pluginsFolder);
		// Bukkit's setServer throws once a server is set, but this one replaces it, so tests can
		// start again.
		Bukkit.setServer(this);
	}

	public List<World> getWorlds(){ return worlds; }
	public World getWorld(String name){
		for(World w: worlds)
			if(w.getName().equals(name))
				return w;
		return null;
	}
	public PluginManager getPluginManager(){ return pluginManager; }
	public BukkitScheduler getScheduler(){ return scheduler; }
	public ConsoleCommandSender getConsoleSender(){ return console; }
	public Logger getLogger(){ return Logger.getLogger("Minecraft"); }
	public boolean addRecipe(Recipe recipe){ return recipes.add(recipe); }
	/**
	 * Holds only recipes added here; a real server's iterator also yields the built-in recipes.
	 */
	public Iterator<Recipe> recipeIterator(){ return recipes.iterator(); }
}
