// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * A listener with the executor that calls it, as kept in an event's HandlerList.
 */
public class RegisteredListener {

	private final Listener listener;
	private final EventExecutor executor;
	private final boolean ignoreCancelled;

	public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin,
			boolean ignoreCancelled) {
		this.listener = listener;
		this.executor = executor;
		this.ignoreCancelled = ignoreCancelled;
	}

	public void callEvent(Event event) throws EventException {
		if (ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) return;
		executor.execute(listener, event);
	}
}
