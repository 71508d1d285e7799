// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);

	String getName();
}
