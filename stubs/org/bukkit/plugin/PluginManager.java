// Stand-in for Bukkit's plug-in manager: loads plug-ins from their plugin.yml, enables them and calls their event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
	private final Server server;
	private final File pluginsFolder;
	private final List<Plugin> plugins = new ArrayList<Plugin>();
	// {plugin, listener, handler method}, in the order they were registered
	private final List<Object[]> handlers = new ArrayList<Object[]>();

	public PluginManager(Server server, File pluginsFolder){
		this.server = server;
		this.pluginsFolder = pluginsFolder;
	}

	/** Makes the plug-in that a plugin.yml describes: its main class, its name, and a data folder of that name. */
	public Plugin loadPlugin(InputStream description){
		Map<String, Object> yml = new Yaml().load(description);
		String name = (String) yml.get("name");
		try {
			JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
			plugin.init(server, name, new File(pluginsFolder, name));
			plugins.add(plugin);
			return plugin;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot load " + name, e);
		}
	}
	public Plugin getPlugin(String name){
		for(Plugin p: plugins)
			if(p.getName().equals(name))
				return p;
		return null;
	}
	public void enablePlugin(Plugin plugin){ plugin.onEnable(); }
	public void disablePlugin(Plugin plugin){
		// The plug-in's scheduled tasks keep running here, where Bukkit cancels them as well.
		plugin.onDisable();
		for(int i = handlers.size() - 1; i >= 0; i--)
			if(handlers.get(i)[0] == plugin)
				handlers.remove(i);
	}
	public void disablePlugins(){
		for(int i = plugins.size() - 1; i >= 0; i--)
			disablePlugin(plugins.get(i));
	}

	public void registerEvents(Listener listener, Plugin plugin){
		for(Method m: listener.getClass().getMethods())
			if(m.isAnnotationPresent(EventHandler.class))
				handlers.add(new Object[]{plugin, listener, m});
	}
	/** Runs each handler that takes this event, lowest priority first. */
	public void callEvent(Event event){
		for(EventPriority priority: EventPriority.values()){
			for(Object[] h: new ArrayList<Object[]>(handlers)){
				Method m = (Method) h[2];
				if(m.getAnnotation(EventHandler.class).priority() != priority || !m.getParameterTypes()[0].isInstance(event))
					continue;
				try {
					// A handler that throws stops the whole call here, where Bukkit logs the error
					// and goes on to the next handler.
					m.invoke(h[1], event);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
