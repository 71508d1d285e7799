/*
 * Handles the command that takes a player to the tile world. The world is created on first use
 * through getTileEngineWorld, and the player is warned when no server link is up. Any sender that
 * is not a player gets false.
 */
package tech.norredor.mc;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GotoTileEnigneCommand implements CommandExecutor {

	private final TileEngineBridge teBridge;
	
	public GotoTileEnigneCommand(TileEngineBridge teBridge) {
		this.teBridge = teBridge;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] split) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (!TileEngineBridge.inTileEngineWorld(player)) {
				player.sendMessage(ChatColor.GOLD + "Translating Tile Engine server " + teBridge.getTileEngineServer() + ":" + teBridge.getTileEnginePort() + " to Minecraft!");
				// getTileEngineWorld creates and loads the world on its first call.
				player.teleport(teBridge.getTileEngineWorld().getSpawnLocation());
				player.sendMessage(ChatColor.YELLOW + "P.s. You can not edit the Tile Engine world from Minecraft.\n"
						+ "If you want to build here you can do so from Tile Engine. Any changes you make will appear in this Minecraft world!");
				if (!TileEngineBridge.teConnected()) player.sendMessage(ChatColor.RED + "Currently not connected to Tile Engine (world will not load)! Try running /teconnect.");
			} else {
				player.sendMessage(ChatColor.YELLOW + "You're already in the Tile Engine world!");
			}
			// True for any player, whether or not a teleport happened; false for a non-player
			// makes Bukkit print the command's usage.
			return true;
		}
		
		return false;
	}
}
