// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.material;

import org.bukkit.Material;

public class Skull extends MaterialData {

	public Skull() {
		super(Material.SKULL);
	}
}
