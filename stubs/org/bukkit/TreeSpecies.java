// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

public enum TreeSpecies {
	DARK_OAK(5);

	private final byte data;

	TreeSpecies(int data) {
		this.data = (byte) data;
	}

	public byte getData() {
		return data;
	}
}
