// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit;

/**
 * Lists only some of Bukkit's materials, so getMaterial gives null for ids it leaves out.
 */
public enum Material {
	AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), BEDROCK(7), STATIONARY_WATER(9), LAVA(10),
	SAND(12), GRAVEL(13), GOLD_ORE(14), IRON_ORE(15), COAL_ORE(16), LOG(17), GLASS(20), LAPIS_ORE(21),
	LAPIS_BLOCK(22), SANDSTONE(24), LONG_GRASS(31), DEAD_BUSH(32), WOOL(35), RED_MUSHROOM(40), GOLD_BLOCK(41),
	IRON_BLOCK(42), TNT(46), OBSIDIAN(49), TORCH(50), FIRE(51), CHEST(54), DIAMOND_ORE(56), DIAMOND_BLOCK(57),
	WORKBENCH(58), FURNACE(61), BURNING_FURNACE(62), WOODEN_DOOR(64), LADDER(65), REDSTONE_ORE(73),
	SNOW_BLOCK(80), CACTUS(81), GLOWSTONE(89), JACK_O_LANTERN(91), CAKE_BLOCK(92), STAINED_GLASS(95),
	MYCEL(110), EMERALD_ORE(129), EMERALD_BLOCK(133), SKULL(144), REDSTONE_BLOCK(152), LEAVES_2(161),
	LOG_2(162), COAL_BLOCK(173), PURPUR_BLOCK(201), ORANGE_GLAZED_TERRACOTTA(236), CLAY_BRICK(336), MELON(360);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id) return material;
		}
		return null;
	}
}
