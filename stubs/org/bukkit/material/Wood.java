// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.TreeSpecies;

public class Wood extends MaterialData {

	public Wood() {
		super(Material.WOOD);
	}

	public Wood(TreeSpecies species) {
		super(Material.WOOD, species.getData());
	}
}
