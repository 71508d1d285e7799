// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.event;

public enum EventPriority {
	NORMAL
}
