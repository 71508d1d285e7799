// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

	World getWorld();

	Location getLocation();

	boolean teleport(Location location);
}
