// Stand-in for Bukkit's Sound: the one sound this project plays.
package org.bukkit;

public enum Sound { AMBIENCE_THUNDER }
