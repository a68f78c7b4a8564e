// Stand-in for the Bukkit API's static entry point: it points at the one stand-in server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static Server server;

	public static Server getServer(){ return server; }
	public static void setServer(Server server){ Bukkit.server = server; }
	public static World getWorld(String name){ return server.getWorld(name); }
	public static BukkitScheduler getScheduler(){ return server.getScheduler(); }
	public static PluginManager getPluginManager(){ return server.getPluginManager(); }
}
