// Stand-in for Bukkit's YamlConfiguration: a configuration read from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
	public YamlConfiguration(Map<String, Object> map){ super(map); }

	/** An empty configuration when the file is missing, empty or unreadable. */
	public static YamlConfiguration loadConfiguration(File file){
		Map<String, Object> map = null;
		try (Reader reader = new FileReader(file)) {
			// Invalid YAML throws here, where Bukkit logs it and gives an empty configuration.
			map = new Yaml().load(reader);
		} catch (IOException e) {
			// a missing file reads as empty, as on a server
		}
		return new YamlConfiguration(map == null ? new LinkedHashMap<String, Object>() : map);
	}
}
