// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.generator.ChunkGenerator.ChunkData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods of Bukkit's Server.
 */
public interface Server {

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	List<World> getWorlds();

	World createWorld(WorldCreator creator);

	int broadcastMessage(String message);

	PluginCommand getPluginCommand(String name);

	ChunkData createChunkData(World world);
}
