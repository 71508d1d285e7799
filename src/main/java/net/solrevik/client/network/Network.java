/*
 * Client side of a KryoNet link to a remote tile-based game server, running inside a Bukkit
 * plugin. connect registers every packet class with Kryo, starts the client and connects on an
 * async Bukkit task, then sends the player info. received is called on KryoNet's own thread and
 * turns chat, tile place/break and chunk packets into actions on the Minecraft world given to
 * setMcWorld. Chunk packets are passed to the server thread, stored in receivedChunks and
 * announced with a ChunkReceiveEvent. The state field tracks handshake progress, and the login and
 * ready packets go out once it reaches 10.
 */
package net.solrevik.client.network;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import tech.norredor.mc.TileEngineBridge;
import tech.norredor.mc.TileEngineWorldTranslator;

public class Network extends Listener {
	
	/**
	 * Put in the id field of every chat packet built by sendMessage.
	 */
	private static final int TE_BRIDGE_ID = 17229;
	/**
	 * Replaced by a new Client on each connect call, and null until the first one.
	 */
	public Client client;
	/**
	 * Holds the IOException from the last failed connect attempt.
	 */
	public Exception exception;
	/**
	 * 0 at start and after login, 2 after a failed connect, 1 after PacketNotifyReady, and flag +
	 * 3 after PacketSetFlag; a disconnect leaves it as it is.
	 */
	public int state = 0;
	/**
	 * The name passed to connect; it is sent in PacketPlayerInfo and PacketLogin, and it is used
	 * to drop echoes of this client's own chat.
	 */
	public String mpName;
	private String password;
	/**
	 * Until this is set, incoming chat is not shown and no ChunkReceiveEvent is fired.
	 */
	private World mcWorld;
	/**
	 * Keyed by chunkX, so a later chunk with the same X replaces the earlier one; only written
	 * from tasks on the server thread.
	 */
	public Map<Integer, PacketReceiveChunk> receivedChunks = new Int2ObjectOpenHashMap<>();
	
	public void connect(String ip, int port, String name, String password) {
		this.password = password;
		this.mpName = name;
		// KryoNet takes the write buffer size and the object buffer size in bytes here; each
		// serialized packet must fit in the 4096-byte object buffer.
		this.client = new Client(8192, 4096);

		// Kryo gives IDs in registration order, so this list and its order must match the
		// server's; byte[] and byte are registered for the array fields of the packets.
		this.client.getKryo().register(PacketSendMessage.class);
		this.client.getKryo().register(PacketAddPlayer.class);
		this.client.getKryo().register(PacketPlaceTile.class);
		this.client.getKryo().register(PacketUpdatePosition.class);
		this.client.getKryo().register(PacketUpdateX.class);
		this.client.getKryo().register(PacketUpdateY.class);
		this.client.getKryo().register(PacketNotifyReady.class);
		this.client.getKryo().register(PacketReceiveChunk.class);
		this.client.getKryo().register(byte[].class);
		this.client.getKryo().register(byte.class);
		this.client.getKryo().register(PacketUpdatePlayerActions.class);
		this.client.getKryo().register(PacketRemovePlayer.class);
		this.client.getKryo().register(PacketBreakTile.class);
		this.client.getKryo().register(PacketInventoryAction.class);
		this.client.getKryo().register(PacketUpdateAngles.class);
		this.client.getKryo().register(PacketSetFlag.class);
		this.client.getKryo().register(PacketPlayerInfo.class);
		this.client.getKryo().register(PacketUpdateSlot.class);
		this.client.getKryo().register(PacketHeldItemSlot.class);
		this.client.getKryo().register(PacketUpdateHeldItem.class);
		this.client.getKryo().register(PacketReceiveContainer.class);
		this.client.getKryo().register(PacketSyncWorldTime.class);
		this.client.getKryo().register(PacketLogin.class);
		this.client.getKryo().register(PacketItemAction.class);
		this.client.getKryo().register(PacketTileAction.class);
		this.client.getKryo().register(PacketUpdateTile.class);
		this.client.getKryo().register(PacketRequestChunk.class);
		// Added before start so that received sees packets from the first one on.
		this.client.addListener(this);
		// start launches KryoNet's update thread, which later calls received and disconnected.
		this.client.start();
		Bukkit.getScheduler().runTaskAsynchronously(TileEngineBridge.getPlugin(TileEngineBridge.class), new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the server thread, which it would otherwise hold while it waits up to
					// 5000 ms. It uses the same port for TCP and UDP.
					client.connect(5000, ip, port, port);
					// Reached only if connect returned without an exception.
					sendClientInfo();
					Bukkit.broadcastMessage(ChatColor.GREEN + "[" + TileEngineBridge.PLUGIN_NAME + "] Connected to Tile Engine!");
				} catch (IOException e) {
					e.printStackTrace();
					// On failure the error is kept and state becomes 2; nothing is broadcast to
					// players.
					exception = e;
					state = 2;
				}

			}

			private void sendClientInfo() {
				PacketPlayerInfo p = new PacketPlayerInfo();
				p.mpName = name;
				client.sendTCP(p);
			}
		});
	}
	
	/**
	 * A custom Bukkit event that received fires on the server thread once a chunk has been stored;
	 * Bukkit needs the static HandlerList and getHandlerList to register listeners for it.
	 */
	public static final class ChunkReceiveEvent extends Event {
		
		/**
		 * One list shared by every instance, as Bukkit expects one per event class.
		 */
		private static final HandlerList handlers = new HandlerList();
		
		private final World world;
		private final PacketReceiveChunk packet;
		
		public ChunkReceiveEvent(World world, PacketReceiveChunk packet) {
			super();
			this.world = world;
			this.packet = packet;
		}

		public World getWorld() {
			return world;
		}

		public PacketReceiveChunk getPacket() {
			return packet;
		}

		@Override
		public HandlerList getHandlers() {
			return handlers;
		}
		
		/**
		 * Bukkit looks up this static method by reflection when listeners for the event are
		 * registered.
		 */
		public static HandlerList getHandlerList() {
			return handlers;
		}
		
	}
	
    /**
     * Only broadcasts a notice; client, state and receivedChunks stay as they are.
     */
    @Override
    public void disconnected(Connection connection) {
		Bukkit.broadcastMessage(ChatColor.RED + "[" + TileEngineBridge.PLUGIN_NAME + "] Lost connection to Tile Engine! (Try running /teconnect)");
    }
	
	/**
	 * Runs on KryoNet's thread once per packet; many packet types fall into empty branches and
	 * only pass through the state check at the end.
	 */
	@Override
	public void received(final Connection connection, final Object object) {
		if (object instanceof PacketAddPlayer) {
		} else if (object instanceof PacketSendMessage) {
			PacketSendMessage packet = (PacketSendMessage) object;
			// Shown only once a world is set, and not when the text begins with "<", this
			// client's name and ">".
			if (mcWorld != null && !packet.message.startsWith("<" + mpName + ">")) {
				mcWorld.getPlayers().forEach((player) -> {
					player.sendMessage("[Tile Engine] " + packet.message);
				});
			}
		} else if (object instanceof PacketPlaceTile) {
			PacketPlaceTile packet = (PacketPlaceTile) object;
			// A placed tile is written with layer -1, while a broken tile is written as tile 0 on
			// its packet's layer.
			TileEngineWorldTranslator.setTeTile(mcWorld, packet.x, packet.y, packet.tileID, -1);
		} else if (object instanceof PacketUpdatePosition) {
		} else if (object instanceof PacketUpdateX) {
		} else if (object instanceof PacketUpdateY) {
		} else if (object instanceof PacketReceiveChunk) {
			// Storing the chunk and calling the event are queued for the next server tick, because
			// Bukkit events must be fired on the main thread.
			Bukkit.getScheduler().runTask(TileEngineBridge.getPlugin(TileEngineBridge.class), new Runnable() {
				@Override
				public void run() {
					PacketReceiveChunk packet = (PacketReceiveChunk) object;
					receivedChunks.put(packet.chunkX, packet);
					if (mcWorld != null) {
						ChunkReceiveEvent chunkEvent = new ChunkReceiveEvent(mcWorld, packet);
						Bukkit.getServer().getPluginManager().callEvent(chunkEvent);
					}
				}
			});
			
		} else if (object instanceof PacketUpdatePlayerActions) {
		} else if (object instanceof PacketRemovePlayer) {
		} else if (object instanceof PacketBreakTile) {
			PacketBreakTile packet = (PacketBreakTile) object;
			// Breaking is written as tile id 0 on the layer named by the packet.
			TileEngineWorldTranslator.setTeTile(mcWorld, packet.x, packet.y, 0, packet.layer);
		} else if (object instanceof PacketUpdateAngles) {
		} else if (object instanceof PacketSetFlag) {
			PacketSetFlag packetFlag = (PacketSetFlag) object;
			// For example, flag 7 gives state 10, which triggers the login below.
			this.state = packetFlag.flag + 3;
		} else if (object instanceof PacketNotifyReady) {
			this.state = 1;
		} else if (object instanceof PacketUpdateSlot) {
		} else if (object instanceof PacketUpdateHeldItem) {
		} else if (object instanceof PacketReceiveContainer) {
		} else if (object instanceof PacketSyncWorldTime) {
		} else if (object instanceof PacketUpdateTile) {
			tileUpdate((PacketUpdateTile)object);
		} else if (object instanceof PacketTileAction) {
		} else if (object instanceof PacketInventoryAction) {
		}
		
		// Checked after every packet; state 10 comes from PacketSetFlag with flag 7, and it sends
		// the login and then the ready notice before resetting to 0.
		if (state == 10) {
			login(password);
			gameLoaded();
			state = 0;
		}
	}
	
	/**
	 * Left empty, so PacketUpdateTile has no effect unless a subclass overrides this.
	 */
	public void tileUpdate(PacketUpdateTile packet) {}
	
	/**
	 * Sends through the static TileEngineBridge.network rather than through this instance, and
	 * does nothing while that field is null; the int is widened to the packet's long field.
	 */
	public void requestChunk(int chunkX) {
		PacketRequestChunk packet = new PacketRequestChunk();
		packet.chunkX = chunkX;
		if (TileEngineBridge.network != null) TileEngineBridge.network.client.sendTCP(packet);
	}
	
	public static class PacketSetFlag {
	    public int flag;
	}
	
	public static class PacketNotifyReady {
	}

	/**
	 * Also sends through the static TileEngineBridge.network client.
	 */
	public void gameLoaded() {
		PacketNotifyReady packet = new PacketNotifyReady();
		TileEngineBridge.network.client.sendTCP(packet);
	}
	
	public static class PacketPlayerInfo {
		public String mpName;
	}

	/**
	 * Sends mpName together with the given password over TCP.
	 */
	public void login(String password) {
		PacketLogin packet = new PacketLogin();
		packet.password = password;
		packet.name = mpName;
		client.sendTCP(packet);
	}

	/**
	 * colour is left at 0; the remote side sees id TE_BRIDGE_ID as the sender.
	 */
	public void sendMessage(String message) {
		PacketSendMessage messagePacket = new PacketSendMessage();
		messagePacket.id = TE_BRIDGE_ID;
		messagePacket.message = message;
		client.sendTCP(messagePacket);
	}
	
	/**
	 * This two-argument overload sends nothing.
	 */
	public void tileAction(int x, int y) {
	}
	
	/**
	 * Sends the tile position together with the left-click and right-click flags.
	 */
	public void tileAction(int x, int y, boolean lc, boolean rc) {
		PacketTileAction packet = new PacketTileAction();
		packet.x = x;
		packet.y = y;
		packet.rc = rc;
		packet.lc = lc;
		client.sendTCP(packet);
	}
	
	public static class PacketUpdateAngles {
	    public int id;
	    public float angle;
	}
	
	public static class PacketUpdateSlot {
	    public int id;
	    public String slotID;
	    public byte[] stack;
	}

	public static class PacketHeldItemSlot {
	    public byte index;
	}
	public static class PacketUpdateHeldItem {
		public int id;
		public int itemID;
	}
	
	public static class PacketLogin {
		public String name;
		public String password;
	}
	
	public static class PacketRequestChunk {
		/**
		 * A long here, while PacketReceiveChunk carries chunkX as an int.
		 */
		public long chunkX;
	}
	
	/**
	 * TileEngineBridge uses chunkX as the chunk's X coordinate, with Z fixed at 0.
	 */
	public static class PacketReceiveChunk {
	    public int id;
	    public int chunkX;
	    public byte[] tileData;
	}
	
	public static class PacketUpdateY {
	    public int id;
	    public float y;
	}
	
	public static class PacketUpdateX {
	    public int id;
	    public float x;
	}

	public static class PacketSendMessage {
		public int id;
		public int colour;
		public String message;
	}

	public static class PacketAddPlayer{
	    public int id;
	    public int heldItem;
	    public String name;
	    public float x;
	    public float y;
	}

	public static class PacketPlaceTile{
	    public int id;
	    public int x;
	    public int y;
	    public boolean hand;
	    public int tileID;
	}

	public static class PacketBreakTile{
	    public int id;
	    public int x;
	    public int y;
	    public int layer;
	}
	
	public static class PacketUpdatePosition {
	    public int id;
	    public float x;
	    public float y;
	}

	public static class PacketUpdatePlayerActions {
	    public int id;
	    public boolean MovingLeft;
	    public boolean MovingRight;
	    public boolean Jumping;
	}

	public static class PacketRemovePlayer {
	    public int id;
	}
	
	public static class PacketInventoryAction {
	    public int id;
	    public int actionID;
	    public String slotID;
	}

	public static class PacketSyncWorldTime {
	    public short gameHour;
	}
	
	public static class PacketReceiveContainer {
	    public String cID;
	    public byte[] cSlots;
	}
	
	public static class PacketUpdateTile {
	    public int x;
	    public int y;
	    public byte layer;
	    public byte[] tileData;
	}
	
	public static class PacketTileAction {
	    public int id;
	    public int x;
	    public int y;
	    boolean rc;
	    boolean lc;
	}

	public static class PacketItemAction {
	    boolean rc;
	    boolean lc;
	}
	
	/**
	 * Enables the chat relay and the chunk events for the given world.
	 */
	public void setMcWorld(World world) {
		this.mcWorld = world;
	}
	
}
