// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;

public interface World {

	String getName();

	ChunkGenerator getGenerator();

	List<Player> getPlayers();

	Location getSpawnLocation();

	boolean setSpawnLocation(int x, int y, int z);

	boolean isAutoSave();

	void setAutoSave(boolean value);

	boolean isChunkLoaded(int x, int z);

	boolean regenerateChunk(int x, int z);

	Block getBlockAt(int x, int y, int z);

	/**
	 * Only NORMAL here; Bukkit's enum also has other environments.
	 */
	enum Environment {
		NORMAL
	}
}
