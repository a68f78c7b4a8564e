// Stand-in for Bukkit's FileConfiguration: a configuration saved to a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
	public FileConfiguration(Map<String, Object> map){ super(map); }

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// No parent folders are made here, unlike Bukkit, so a missing folder makes this throw.
		try (Writer writer = new FileWriter(file)) {
			new Yaml(options).dump(map, writer);
		}
	}
}
