/*
 * Sends a player in the tile world back to the spawn of the first loaded world.
 */
package tech.norredor.mc;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LeaveTileEngineCommand implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] split) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (TileEngineBridge.inTileEngineWorld(player)) {
				player.sendMessage(ChatColor.YELLOW + "Leaving Tile Engine world...");
				// Index 0 is the first world Bukkit loaded, normally the main world.
				player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
				return true;
			} else {
				player.sendMessage(ChatColor.YELLOW + "You're not in the Tile Engine world.");
			}
		}
		
		// A player who is not in the tile world also gets false here, so Bukkit shows the usage
		// text as well.
		return false;
	}
}
