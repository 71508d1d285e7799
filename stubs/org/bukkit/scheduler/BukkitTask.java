// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.scheduler;

public interface BukkitTask {
}
