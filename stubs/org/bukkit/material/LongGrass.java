// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.material;

import org.bukkit.GrassSpecies;
import org.bukkit.Material;

public class LongGrass extends MaterialData {

	public LongGrass(GrassSpecies species) {
		super(Material.LONG_GRASS, species.getData());
	}
}
