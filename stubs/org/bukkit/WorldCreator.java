// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {

	private final String name;
	private ChunkGenerator generator;

	public WorldCreator(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	/**
	 * Drops the environment, which Bukkit's WorldCreator keeps.
	 */
	public WorldCreator environment(World.Environment env) {
		return this;
	}

	public WorldCreator generator(ChunkGenerator generator) {
		this.generator = generator;
		return this;
	}

	public ChunkGenerator generator() {
		return generator;
	}
}
