// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.material.MaterialData;

/**
 * Makes the blocks and biomes of a world's chunks when the server first loads or regenerates them.
 */
public abstract class ChunkGenerator {

	public abstract ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome);

	protected final ChunkData createChunkData(World world) {
		return Bukkit.getServer().createChunkData(world);
	}

	public interface BiomeGrid {

		Biome getBiome(int x, int z);

		void setBiome(int x, int z, Biome bio);
	}

	public interface ChunkData {

		void setBlock(int x, int y, int z, Material material);

		void setBlock(int x, int y, int z, MaterialData material);

		void setBlock(int x, int y, int z, int blockId, byte data);
	}
}
