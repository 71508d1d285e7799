// Stand-in for the Minecraft server's relocated copy of fastutil.
package org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints;

public class Int2ObjectOpenHashMap<V> extends it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<V> {

	private static final long serialVersionUID = 1L;
}
