/*
 * The Bukkit plugin behind the bridge. onEnable writes the default config if it is missing,
 * registers listeners and commands, loads the server settings and connects. The tile world is
 * created lazily and recognised by its TileEngineWorldTranslator generator. That world is kept
 * read-only from Minecraft by cancelling block events, explosions and entity block changes. Chat
 * from the tile world is forwarded, and chunks that are loaded are regenerated when a
 * ChunkReceiveEvent arrives.
 */
package tech.norredor.mc;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.solrevik.client.network.Network;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class TileEngineBridge extends JavaPlugin implements Listener {
	
	public static final String PLUGIN_NAME = "TileEngineBridge";

	private static final String WORLD_NAME = "TileEngineServer";
	
	private World tileEngineWorld;
	
	/**
	 * One shared instance, which the commands and Network itself reach through this static field.
	 */
	public static Network network = new Network();
	
	private Logger logger = getLogger();
	
	private static final boolean DEBUG = false;
	
	private String tileEngineServer = null;
	/**
	 * Stays -1 until loadConfig; Bukkit's getInt returns 0 when the key is absent.
	 */
	private int tileEnginePort = -1;
	
	private String tileEngineUser = null;
	private String tileEnginePassword = null;
	
	/**
	 * Matches only on the exact generator class, so a world with no generator or with a subclass
	 * of it does not count.
	 */
	public static boolean inTileEngineWorld(Entity entity) {
		if (entity.getWorld().getGenerator() != null && 
				entity.getWorld().getGenerator().getClass() == TileEngineWorldTranslator.class) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the fields filled by loadConfig, which onEnable calls first.
	 */
	public void connectToTileEngine() {
		network.connect(tileEngineServer, tileEnginePort, tileEngineUser, tileEnginePassword);
	}
	
	/**
	 * getCommand returns null for a command not declared in the plugin description; that case is
	 * logged and skipped.
	 */
	public void addCommand(String command, CommandExecutor exec) {
		PluginCommand cmd = this.getCommand(command);
		if (cmd == null) {
			this.logger.log(Level.SEVERE, "Unable to add command `" + exec + "`. PluginCommand null.");
			return;
		}
		cmd.setExecutor(exec);
	}
	
	private void loadConfig() {
		FileConfiguration config = this.getConfig();
		this.tileEngineUser = config.getString("te_user");
		this.tileEnginePassword = config.getString("te_password");
		this.tileEngineServer = config.getString("te_server");
		this.tileEnginePort = config.getInt("te_port");
	}
	
	@Override
	public void onEnable() {
		File configFile = new File(this.getDataFolder(), "config.yml");
		// Copies the bundled config.yml only when none exists, so edited settings are kept.
		if (!configFile.exists()) {
			this.saveDefaultConfig();
		}
		
		
		// Register events
		Bukkit.getPluginManager().registerEvents(this, this);
		
		// One listener is shared by every block event's handler list; with ignoreCancelled false
		// it runs even for events already cancelled.
		RegisteredListener blockListener = new RegisteredListener(this, (listener, event) -> {
			if (event instanceof BlockEvent) {
				blockEvent((BlockEvent) event);
			}
		}, EventPriority.NORMAL, this, false);
		
		// Both class loaders are scanned so that the server's Bukkit event classes are found.
		List<ClassLoader> classLoadersList = new LinkedList<>();
		classLoadersList.add(ClasspathHelper.contextClassLoader());
		classLoadersList.add(ClasspathHelper.staticClassLoader());
		
		Reflections reflections = new Reflections(new ConfigurationBuilder()
			    .setScanners(new SubTypesScanner(false), new ResourcesScanner())
			    .setUrls(ClasspathHelper.forClassLoader(classLoadersList.toArray(new ClassLoader[0])))
			    .filterInputsBy(new FilterBuilder().include(FilterBuilder.prefix("org.bukkit.event.block"))));
		
		Set<Class<? extends BlockEvent>> classes = reflections.getSubTypesOf(BlockEvent.class);
		
		for (Class<? extends BlockEvent> clazz : classes) {
			try {
				// getMethod also finds an inherited static getHandlerList, so a subclass can lead
				// back to its parent's list.
				Method getHandlerList = clazz.getMethod("getHandlerList");
				HandlerList handlerList = (HandlerList) getHandlerList.invoke(null);
				try {
					// register throws IllegalStateException when this listener is already in that
					// list, for example through an inherited list, and that case is ignored.
					handlerList.register(blockListener);
				} catch (IllegalStateException e) {
				}
			} catch (NoSuchMethodException e) {
				// Not a real event
			} catch (SecurityException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		// Register commands
		this.addCommand("tegoto", new GotoTileEnigneCommand(this));
		this.addCommand("teleave", new LeaveTileEngineCommand());
		this.addCommand("teconnect", new TileEngineConnectCommand(this));
		
		// Must come before connectToTileEngine, which reads the loaded settings.
		this.loadConfig();
		
		this.connectToTileEngine();
	}
	
	public String getTileEngineServer() {
		return this.tileEngineServer;
	}
	
	public int getTileEnginePort() {
		return this.tileEnginePort;
	}
	
	/**
	 * True only when the network exists and its KryoNet client reports a live connection.
	 */
	public static boolean teConnected() {
		if (network != null && network.client.isConnected()) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onDisable() {
	}
	
	@EventHandler
	public void chunkReceiveEvent(Network.ChunkReceiveEvent chunkEvent) {
		try {
			World world = chunkEvent.getWorld();
			for (Network.PacketReceiveChunk receiveChunk : network.receivedChunks.values().toArray(new Network.PacketReceiveChunk[0])) {
				if (world.isChunkLoaded(receiveChunk.chunkX, 0)) {
					world.regenerateChunk(receiveChunk.chunkX, 0);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}
	
	@EventHandler
	public void chat(AsyncPlayerChatEvent chatEvent) {
		Player player = chatEvent.getPlayer();
		if (TileEngineBridge.inTileEngineWorld(player)) {
			network.sendMessage("[Minecraft] <" + player.getName() + "> " + chatEvent.getMessage());
		}
	}
	
	@EventHandler
	public void changeWorld(PlayerChangedWorldEvent changeWorldEvent) {
		Player player = changeWorldEvent.getPlayer();
		// Flight is granted in the Tile Engine world and revoked on leaving it; changes between
		// other worlds leave it alone.
		if (TileEngineBridge.inTileEngineWorld(player) || changeWorldEvent.getFrom() == this.tileEngineWorld) {
			// For example, moving from the tile world to the main world matches through getFrom,
			// and flight is turned off because the player is no longer inside.
			player.setAllowFlight(TileEngineBridge.inTileEngineWorld(player));
		}
	}
	
	@EventHandler
	public void playerQuit(PlayerQuitEvent event) {
		// Moving the player out on quit means they rejoin outside the tile world.
		Player player = event.getPlayer();
		if (TileEngineBridge.inTileEngineWorld(player)) {
			player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
		}
	}
	
	/**
	 * Leaves events that are not Cancellable, or are already cancelled, unchanged; otherwise it
	 * cancels them exactly when the entity is in the tile world.
	 */
	private void cancelEntityEvent(EntityEvent entityEvent) {
		Entity entity = entityEvent.getEntity();
		if (!(entityEvent instanceof Cancellable)) return;
		
		Cancellable cancellableEvent = (Cancellable) entityEvent;
		if (!cancellableEvent.isCancelled()) {
			cancellableEvent.setCancelled(TileEngineBridge.inTileEngineWorld(entity));
		}
	}
	
	@EventHandler
	public void entityExplode(EntityExplodeEvent entityExplode) {
		this.cancelEntityEvent(entityExplode);
	}
	
	@EventHandler
	public void entityBlockChange(EntityChangeBlockEvent blockChange) {
		this.cancelEntityEvent(blockChange);
	}
	
	/**
	 * A world with no generator makes getClass throw NullPointerException, which is caught and
	 * treated as a world outside the tile world.
	 */
	public void blockEvent(BlockEvent blockEvent) {
		try {
			if (blockEvent.getBlock().getChunk().getWorld().getGenerator().getClass() == TileEngineWorldTranslator.class && blockEvent instanceof Cancellable) {
				((Cancellable) blockEvent).setCancelled(true);
			}
		} catch (NullPointerException e) {
			// Not in TileEngineWorld
		}
	}
	
	/**
	 * Created on the first call with a spawn at (1, 101, 5), and autosave is off so the generated
	 * world is not saved automatically.
	 */
	public World getTileEngineWorld() {
		if (this.tileEngineWorld == null) {
			WorldCreator creator = new WorldCreator(WORLD_NAME);
			creator.environment(World.Environment.NORMAL);
			creator.generator(new TileEngineWorldTranslator());
			this.tileEngineWorld = Bukkit.getServer().createWorld(creator);
			this.tileEngineWorld.setSpawnLocation(1, 101, 5);
			this.tileEngineWorld.setAutoSave(false);
		}
		return this.tileEngineWorld;
	}
}
