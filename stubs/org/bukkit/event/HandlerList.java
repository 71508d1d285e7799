// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.event;

import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.RegisteredListener;

/**
 * The listeners of one event class.
 */
public class HandlerList {

	private final CopyOnWriteArrayList<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

	public void register(RegisteredListener listener) {
		if (!listeners.addIfAbsent(listener)) {
			throw new IllegalStateException("This listener is already registered");
		}
	}

	public RegisteredListener[] getRegisteredListeners() {
		return listeners.toArray(new RegisteredListener[0]);
	}
}
