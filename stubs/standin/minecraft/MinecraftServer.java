// Stand-in for the Minecraft server (a Bukkit 1.12 host), which can't be had here. It enables the
// plugin that plugin.yml names, keeps a main world and one player, runs tasks and commands on its
// server thread, and reads the player's commands from standard input.
package standin.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.ChunkGenerator.ChunkData;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class MinecraftServer implements Server, PluginManager, BukkitScheduler {

	private final File folder;
	private final PrintStream out;
	private final List<World> worlds = new CopyOnWriteArrayList<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private JavaPlugin plugin;
	public final StandInPlayer player;
	private volatile boolean running = true;

	public MinecraftServer(File folder, String playerName, PrintStream out) {
		this.folder = folder;
		this.out = out;
		Bukkit.setServer(this);
		worlds.add(new StandInWorld("world", null));
		player = new StandInPlayer(playerName, out, worlds.get(0).getSpawnLocation());
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					tasks.take().run();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, "Server thread");
		thread.setDaemon(true);
		thread.setContextClassLoader(classPathLoader());
		thread.start();
	}

	/**
	 * A Java 8 server's classpath was a URLClassLoader, and the plugin's classpath scan sees only
	 * those; since Java 9 the application class loader is not one.
	 */
	private static ClassLoader classPathLoader() {
		ClassLoader loader = MinecraftServer.class.getClassLoader();
		if (loader instanceof URLClassLoader) return loader;
		List<URL> urls = new ArrayList<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				urls.add(new File(path).toURI().toURL());
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
		return new URLClassLoader(urls.toArray(new URL[0]), loader);
	}

	/**
	 * Starts in the folder "server" of the working directory; the first argument names the player.
	 */
	public static void main(String[] args) throws IOException {
		MinecraftServer server = new MinecraftServer(new File("server"), args.length > 0 ? args[0] : "Player", System.out);
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (server.running && (line = in.readLine()) != null) {
			try {
				server.console(line);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (server.running) server.run(server::stop);
		System.exit(0);
	}

	/**
	 * Creates the main class that plugin.yml names, with the commands it declares, and enables it.
	 */
	@SuppressWarnings("unchecked")
	public JavaPlugin enable() {
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		declared.forEach((name, values) -> {
			PluginCommand command = new PluginCommand(name);
			command.setUsage((String) values.get("usage"));
			commands.put(name, command);
		});
		run(() -> {
			try {
				plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			plugin.init(new File(folder, "plugins/" + description.get("name")));
			plugin.onEnable();
		});
		return plugin;
	}

	/**
	 * Runs the task on the server thread and waits for it.
	 */
	public void run(Runnable task) {
		FutureTask<Void> future = new FutureTask<>(task, null);
		tasks.add(future);
		try {
			future.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One console line: chat is fired off the server thread, everything else runs on it.
	 */
	public void console(String line) {
		if (line.startsWith("chat ")) {
			String message = line.substring(5);
			callEvent(new AsyncPlayerChatEvent(player, message));
			player.sendMessage("<" + player.getName() + "> " + message);
		} else {
			run(() -> command(line.trim().split(" +")));
		}
	}

	private void command(String[] words) {
		Block block;
		switch (words[0]) {
		case "break":
			block = block(words);
			BlockBreakEvent breakEvent = new BlockBreakEvent(block);
			callEvent(breakEvent);
			if (!breakEvent.isCancelled()) block.setType(Material.AIR);
			out.println(breakEvent.isCancelled() ? "break cancelled" : "block broken");
			break;
		case "explode":
			EntityExplodeEvent explodeEvent = new EntityExplodeEvent(player);
			callEvent(explodeEvent);
			out.println(explodeEvent.isCancelled() ? "explosion cancelled" : "exploded");
			break;
		case "block":
			block = block(words);
			out.println(block.getType() + " data " + block.getData() + " biome " + block.getBiome());
			break;
		case "where":
			where();
			break;
		case "quit":
			callEvent(new PlayerQuitEvent(player));
			where();
			stop();
			break;
		default:
			PluginCommand command = words[0].startsWith("/") ? commands.get(words[0].substring(1)) : null;
			if (command == null) {
				out.println("Unknown command: " + words[0]);
			} else {
				command.execute(player, command.getName(), Arrays.copyOfRange(words, 1, words.length));
			}
		}
	}

	private Block block(String[] words) {
		return player.getWorld().getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
	}

	private void where() {
		Location location = player.getLocation();
		out.println(player.getName() + " is in " + location.getWorld().getName() + " at " + location.getBlockX() + ", "
				+ location.getBlockY() + ", " + location.getBlockZ() + ", flight " + (player.getAllowFlight() ? "allowed" : "not allowed"));
	}

	private void stop() {
		plugin.onDisable();
		running = false;
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are scanned, and a handler with no parameter throws. Each handler
		// gets NORMAL priority and ignoreCancelled false, whatever its annotation says, so
		// listeners run in registration order. Bukkit also takes declared non-public handlers,
		// honours priority and ignoreCancelled, and skips a method with the wrong parameters.
		for (Method method : listener.getClass().getMethods()) {
			if (method.getAnnotation(EventHandler.class) == null) continue;
			Class<?> type = method.getParameterTypes()[0];
			try {
				HandlerList handlers = (HandlerList) type.getMethod("getHandlerList").invoke(null);
				handlers.register(new RegisteredListener(listener, (owner, event) -> {
					if (!type.isInstance(event)) return;
					try {
						method.invoke(owner, event);
					} catch (ReflectiveOperationException e) {
						throw new EventException(e);
					}
				}, EventPriority.NORMAL, plugin, false));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("No static getHandlerList for " + type, e);
			}
		}
	}

	/**
	 * Calls each listener of the event; one that fails is logged, as a server does, and the rest still run.
	 */
	@Override
	public void callEvent(Event event) {
		for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
			try {
				listener.callEvent(event);
			} catch (EventException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		// The plugin is ignored and the returned task has no members, where Bukkit refuses a null
		// or disabled plugin.
		tasks.add(task);
		return new BukkitTask() {
		};
	}

	@Override
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		// Each call starts a new thread instead of using a pool, and the plugin is ignored here
		// too.
		new Thread(task, "Async task").start();
		return new BukkitTask() {
		};
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public List<World> getWorlds() {
		// The live list is returned, so a caller sees and can change later worlds, where Bukkit
		// returns a copy.
		return worlds;
	}

	@Override
	public World createWorld(WorldCreator creator) {
		// Each call adds a new world even when one of that name exists, where Bukkit returns the
		// loaded one.
		World world = new StandInWorld(creator.name(), creator.generator());
		worlds.add(world);
		return world;
	}

	@Override
	public int broadcastMessage(String message) {
		// This prints to the console only, not to the player, and returns 1 whoever received it,
		// where Bukkit sends to each player and counts them.
		out.println("[broadcast] " + message);
		return 1;
	}

	@Override
	public PluginCommand getPluginCommand(String name) {
		return commands.get(name);
	}

	@Override
	public ChunkData createChunkData(World world) {
		return new StandInWorld.ChunkStore();
	}
}
