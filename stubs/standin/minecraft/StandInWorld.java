// Stand-in for the Minecraft server's worlds: blocks are kept per chunk, and a chunk is generated
// through the world's generator when it is first loaded.
package standin.minecraft;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.ChunkGenerator.BiomeGrid;
import org.bukkit.generator.ChunkGenerator.ChunkData;
import org.bukkit.material.MaterialData;

public class StandInWorld implements World {

	private final String name;
	private final ChunkGenerator generator;
	private final Map<Long, ChunkStore> chunks = new HashMap<>();
	final List<Player> players = new CopyOnWriteArrayList<>();
	private Location spawn = new Location(this, 0, 64, 0);
	private boolean autoSave = true;

	public StandInWorld(String name, ChunkGenerator generator) {
		this.name = name;
		this.generator = generator;
	}

	/**
	 * The blocks and biomes of one chunk.
	 */
	public static class ChunkStore implements ChunkData, BiomeGrid {

		private final Material[] types = new Material[16 * 256 * 16];
		private final byte[] data = new byte[types.length];
		private Biome[] biomes = new Biome[16 * 16];

		{
			Arrays.fill(types, Material.AIR);
		}

		private static int index(int x, int y, int z) {
			// x and z wrap by & 15 and y is unchecked, so out-of-range coordinates write into
			// another cell or throw, where Bukkit's chunk data ignores them.
			return ((x & 15) * 256 + y) * 16 + (z & 15);
		}

		private void set(int x, int y, int z, Material material, byte data) {
			types[index(x, y, z)] = material;
			this.data[index(x, y, z)] = data;
		}

		@Override
		public void setBlock(int x, int y, int z, Material material) {
			set(x, y, z, material, (byte) 0);
		}

		@Override
		public void setBlock(int x, int y, int z, MaterialData material) {
			set(x, y, z, material.getItemType(), material.getData());
		}

		@Override
		public void setBlock(int x, int y, int z, int blockId, byte data) {
			set(x, y, z, Material.getMaterial(blockId), data);
		}

		@Override
		public Biome getBiome(int x, int z) {
			return biomes[(x & 15) * 16 + (z & 15)];
		}

		@Override
		public void setBiome(int x, int z, Biome bio) {
			biomes[(x & 15) * 16 + (z & 15)] = bio;
		}
	}

	private static long key(int x, int z) {
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}

	private ChunkStore generate(int x, int z) {
		ChunkStore grid = new ChunkStore();
		if (generator == null) return grid;
		// An unseeded Random is passed, so regenerating a chunk can give other random choices,
		// where the server seeds it from the world seed and chunk position.
		ChunkStore chunk = (ChunkStore) generator.generateChunkData(this, new Random(), x, z, grid);
		chunk.biomes = grid.biomes;
		return chunk;
	}

	/**
	 * The chunk, loaded (and generated the first time) when it is not.
	 */
	public synchronized ChunkStore chunk(int x, int z) {
		return chunks.computeIfAbsent(key(x, z), k -> generate(x, z));
	}

	@Override
	public synchronized boolean isChunkLoaded(int x, int z) {
		return chunks.containsKey(key(x, z));
	}

	@Override
	public synchronized boolean regenerateChunk(int x, int z) {
		chunks.put(key(x, z), generate(x, z));
		return true;
	}

	@Override
	public Block getBlockAt(int x, int y, int z) {
		return new Block() {

			@Override
			public Material getType() {
				return chunk(x >> 4, z >> 4).types[ChunkStore.index(x, y, z)];
			}

			@Override
			public void setType(Material type) {
				chunk(x >> 4, z >> 4).setBlock(x, y, z, type);
			}

			@Override
			public byte getData() {
				return chunk(x >> 4, z >> 4).data[ChunkStore.index(x, y, z)];
			}

			@Override
			public void setData(byte data) {
				chunk(x >> 4, z >> 4).data[ChunkStore.index(x, y, z)] = data;
			}

			@Override
			public Biome getBiome() {
				return chunk(x >> 4, z >> 4).getBiome(x, z);
			}

			@Override
			public Chunk getChunk() {
				return () -> StandInWorld.this;
			}
		};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ChunkGenerator getGenerator() {
		return generator;
	}

	@Override
	public List<Player> getPlayers() {
		return players;
	}

	@Override
	public Location getSpawnLocation() {
		return spawn;
	}

	@Override
	public boolean setSpawnLocation(int x, int y, int z) {
		// No SpawnChangeEvent is fired, where Bukkit fires one.
		spawn = new Location(this, x, y, z);
		return true;
	}

	@Override
	public boolean isAutoSave() {
		return autoSave;
	}

	@Override
	public void setAutoSave(boolean value) {
		autoSave = value;
	}
}
