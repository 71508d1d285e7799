// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/**
 * The bottom half of a door: bits 0 and 1 hold the facing (2 is west), bit 2 is set when open.
 */
public class Door extends MaterialData {

	public Door(Material type, BlockFace face, boolean isOpen) {
		super(type, (byte) ((face == BlockFace.WEST ? 2 : 0) | (isOpen ? 4 : 0)));
	}
}
