// Stand-in for the Minecraft server's player: what it is told is printed, and a teleport loads the
// chunks around the target.
package standin.minecraft;

import java.io.PrintStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public class StandInPlayer implements Player {

	private final String name;
	private final PrintStream out;
	private Location location;
	private boolean allowFlight;

	public StandInPlayer(String name, PrintStream out, Location location) {
		this.name = name;
		this.out = out;
		teleport(location);
	}

	/**
	 * No PlayerTeleportEvent is fired and the result is always true, where Bukkit fires one and
	 * returns false when it is cancelled.
	 */
	@Override
	public boolean teleport(Location to) {
		World from = location == null ? null : location.getWorld();
		StandInWorld world = (StandInWorld) to.getWorld();
		if (from != null) ((StandInWorld) from).players.remove(this);
		world.players.add(this);
		location = to;
		int chunkX = to.getBlockX() >> 4, chunkZ = to.getBlockZ() >> 4;
		for (int x = chunkX - 1; x <= chunkX + 1; x++) {
			for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
				world.chunk(x, z);
			}
		}
		if (from != null && from != world) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
		return true;
	}

	@Override
	public void sendMessage(String message) {
		out.println("[to " + name + "] " + message);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public World getWorld() {
		return location.getWorld();
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public boolean getAllowFlight() {
		return allowFlight;
	}

	@Override
	public void setAllowFlight(boolean flight) {
		allowFlight = flight;
	}
}
