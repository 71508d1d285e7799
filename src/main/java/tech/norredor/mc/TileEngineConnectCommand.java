/*
 * Starts a connection attempt unless one is already live; it accepts any sender and always returns
 * true.
 */
package tech.norredor.mc;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TileEngineConnectCommand implements CommandExecutor {

	private final TileEngineBridge teBridge;
	
	public TileEngineConnectCommand(TileEngineBridge teBridge) {
		this.teBridge = teBridge;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] split) {
		if (TileEngineBridge.teConnected()) {
			sender.sendMessage(ChatColor.GREEN + "Already connected to Tile Engine server!");
		} else {
			sender.sendMessage(ChatColor.YELLOW + "Attempting to connect to Tile Engine server...");
			// Returns at once because connect runs asynchronously; success is broadcast later,
			// while a failure is only recorded in Network.state.
			this.teBridge.connectToTileEngine();
		}
		return true;
	}
}
