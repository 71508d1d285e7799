// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;

public interface Block {

	Material getType();

	void setType(Material type);

	byte getData();

	void setData(byte data);

	Biome getBiome();

	Chunk getChunk();
}
