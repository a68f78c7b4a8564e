// Stand-in for Bukkit's Event; the stand-in's events all carry the cancelled flag here.
package org.bukkit.event;

public abstract class Event {
	public enum Result { DENY, DEFAULT, ALLOW }

	private boolean cancelled;

	public boolean isCancelled(){ return cancelled; }
	public void setCancelled(boolean cancel){ cancelled = cancel; }
}
