// Stand-in for Bukkit's ChatColor: each colour is the section sign and its code.
package org.bukkit;

public enum ChatColor {
	/**
	 * Bukkit has many more colours and formats.
	 */
	GREEN('a'), GOLD('6'), GRAY('7'), RED('c'), WHITE('f'), ITALIC('o');

	private final char code;

	ChatColor(char code){ this.code = code; }

	@Override
	public String toString(){ return "\u00a7" + code; }
}
