// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.plugin;

public interface Plugin {

	void onEnable();

	void onDisable();
}
