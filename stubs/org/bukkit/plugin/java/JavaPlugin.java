// Stand-in for Bukkit's JavaPlugin: the server, the data folder and config.yml of one plug-in.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
	private Server server;
	private String name;
	private File dataFolder;
	private FileConfiguration config;

	/** Called once by the plug-in manager that loads the plug-in. */
	public void init(Server server, String name, File dataFolder){
		this.server = server;
		this.name = name;
		this.dataFolder = dataFolder;
	}

	@Override
	public String getName(){ return name; }
	@Override
	public Server getServer(){ return server; }
	@Override
	public File getDataFolder(){ return dataFolder; }
	@Override
	public void onEnable(){}
	@Override
	public void onDisable(){}

	/** Copies the plug-in's own config.yml into its data folder, unless one is there. */
	public void saveDefaultConfig(){
		File file = new File(dataFolder, "config.yml");
		if(file.exists())
			return;
		dataFolder.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	public FileConfiguration getConfig(){
		// Defaults from the plug-in's own config.yml are not applied here, unlike in Bukkit.
		if(config == null)
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		return config;
	}
}
