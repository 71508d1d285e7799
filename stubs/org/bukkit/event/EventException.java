// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.event;

public class EventException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventException(Throwable cause) {
		super(cause);
	}
}
