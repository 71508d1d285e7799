// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.entity;

public interface Player extends Entity {

	boolean getAllowFlight();

	void setAllowFlight(boolean flight);
}
