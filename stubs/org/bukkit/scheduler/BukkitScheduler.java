// Stand-in for Bukkit's scheduler: tasks run on the ticks that the host counts off with tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final Map<Integer, Runnable> tasks = new TreeMap<Integer, Runnable>();
	// {next tick, period}; a period below 0 runs once
	private final Map<Integer, long[]> timing = new TreeMap<Integer, long[]>();
	private long currentTick;
	private int lastId;

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay){ return scheduleSyncRepeatingTask(plugin, task, delay, -1); }
	/**
	 * The plugin is ignored here, where Bukkit rejects a task from a disabled plug-in.
	 */
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period){
		tasks.put(++lastId, task);
		timing.put(lastId, new long[]{currentTick + Math.max(1, delay), period});
		return lastId;
	}
	public void cancelTask(int taskId){
		tasks.remove(taskId);
		timing.remove(taskId);
	}

	/** One server tick: runs the tasks that are due. */
	public void tick(){
		currentTick++;
		for(Integer id: new ArrayList<Integer>(tasks.keySet())){
			long[] time = timing.get(id);
			if(time == null || time[0] > currentTick)
				continue;
			Runnable task = tasks.get(id);
			if(time[1] < 0)
				cancelTask(id);
			else
				time[0] = currentTick + Math.max(1, time[1]);
			task.run();
		}
	}
}
