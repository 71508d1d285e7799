// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

public enum DyeColor {
	ORANGE(1), LIGHT_BLUE(3), PINK(6), GREEN(13), RED(14);

	private final byte woolData;

	DyeColor(int woolData) {
		this.woolData = (byte) woolData;
	}

	public byte getWoolData() {
		return woolData;
	}
}
