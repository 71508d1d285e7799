// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.block;

public enum BlockFace {
	WEST
}
