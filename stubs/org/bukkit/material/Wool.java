// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.material;

import org.bukkit.DyeColor;
import org.bukkit.Material;

public class Wool extends MaterialData {

	public Wool(DyeColor color) {
		super(Material.WOOL, color.getWoolData());
	}
}
