// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

public interface Plugin {
	String getName();
	Server getServer();
	File getDataFolder();
	void onEnable();
	void onDisable();
}
