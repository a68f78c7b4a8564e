// Stand-in for Bukkit's ConfigurationSection: values under dotted paths in nested maps.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	protected final Map<String, Object> map;

	public ConfigurationSection(Map<String, Object> map){ this.map = map; }

	public Object get(String path){
		Object value = map;
		for(String key: path.split("\\.")){
			if(!(value instanceof Map))
				return null;
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}
	@SuppressWarnings("unchecked")
	public void set(String path, Object value){
		String[] keys = path.split("\\.");
		Map<String, Object> section = map;
		for(int i = 0; i < keys.length - 1; i++){
			if(!(section.get(keys[i]) instanceof Map))
				section.put(keys[i], new LinkedHashMap<String, Object>());
			section = (Map<String, Object>) section.get(keys[i]);
		}
		// A null value stays as a key mapped to null, so it is still listed and saved, unlike
		// Bukkit, where setting null removes the key.
		section.put(keys[keys.length - 1], value);
	}

	public String getString(String path){
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	public int getInt(String path){
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
	public boolean getBoolean(String path){ return Boolean.TRUE.equals(get(path)); }
	public List<String> getStringList(String path){
		List<String> list = new ArrayList<String>();
		if(get(path) instanceof List)
			for(Object o: (List<?>) get(path))
				list.add(o.toString());
		return list;
	}
	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path){
		Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
	}
	/** The keys of this section; deep keys are not needed here. */
	public Set<String> getKeys(boolean deep){ return map.keySet(); }
}
