// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

	/**
	 * Queues the task for the server thread's next tick.
	 */
	BukkitTask runTask(Plugin plugin, Runnable task);

	/**
	 * Runs the task on a thread of its own, off the server thread.
	 */
	BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
