// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Fired off the server thread when a player chats.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {

	private static final HandlerList handlers = new HandlerList();
	private final String message;

	public AsyncPlayerChatEvent(Player who, String message) {
		super(who);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}
}
