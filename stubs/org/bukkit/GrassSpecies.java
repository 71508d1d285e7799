// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

public enum GrassSpecies {
	NORMAL(1), FERN_LIKE(2);

	private final byte data;

	GrassSpecies(int data) {
		this.data = (byte) data;
	}

	public byte getData() {
		return data;
	}
}
