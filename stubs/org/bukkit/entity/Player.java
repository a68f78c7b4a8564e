// Stand-in for Bukkit's Player: a name, operator status, game mode, the held item and what they were told.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;

public class Player extends HumanEntity {
	private final String name;
	private final List<String> messages = new ArrayList<String>();
	private boolean op;
	private GameMode gameMode = GameMode.SURVIVAL;
	private ItemStack itemInHand;

	public Player(String name, Location location){
		super(location);
		this.name = name;
	}

	public String getName(){ return name; }
	public void setOp(boolean op){ this.op = op; }
	/** As on a server, a permission that nobody set is granted to operators only. */
	public boolean hasPermission(String permission){ return op; }
	public GameMode getGameMode(){ return gameMode; }
	public void setGameMode(GameMode mode){ gameMode = mode; }
	/**
	 * Null until set here, where Bukkit gives an air stack for an empty hand.
	 */
	public ItemStack getItemInHand(){ return itemInHand; }
	public void setItemInHand(ItemStack item){ itemInHand = item; }
	public void sendMessage(String message){ messages.add(message); }
	/** What the player was told, oldest first: the stand-in's screen. */
	public List<String> getMessages(){ return messages; }
	/** The stand-in has no speakers. */
	public void playSound(Location location, Sound sound, float volume, float pitch){}
}
