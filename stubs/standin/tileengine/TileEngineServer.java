// Stand-in for the Tile Engine game server, which can't be had here. It keeps a plain tile world of
// its own, answers the plugin's packets, and reads place, break, say and stop from standard input.
package standin.tileengine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import net.solrevik.client.network.Network.*;
import net.solrevik.shared.SaveGameTile;

import org.yaml.snakeyaml.Yaml;

public class TileEngineServer extends Listener {

	private final Server server = new Server(16384, 4096);
	private final PrintStream out;
	/**
	 * Tile IDs by chunkX, as [plane][x][y].
	 */
	private final Map<Integer, int[][][]> chunks = new HashMap<>();

	public TileEngineServer(int port, PrintStream out) throws IOException {
		this.out = out;
		// The same classes in the same order as Network.connect: Kryo numbers them by registration.
		for (Class<?> type : new Class<?>[] { PacketSendMessage.class, PacketAddPlayer.class, PacketPlaceTile.class,
				PacketUpdatePosition.class, PacketUpdateX.class, PacketUpdateY.class, PacketNotifyReady.class,
				PacketReceiveChunk.class, byte[].class, byte.class, PacketUpdatePlayerActions.class,
				PacketRemovePlayer.class, PacketBreakTile.class, PacketInventoryAction.class, PacketUpdateAngles.class,
				PacketSetFlag.class, PacketPlayerInfo.class, PacketUpdateSlot.class, PacketHeldItemSlot.class,
				PacketUpdateHeldItem.class, PacketReceiveContainer.class, PacketSyncWorldTime.class, PacketLogin.class,
				PacketItemAction.class, PacketTileAction.class, PacketUpdateTile.class, PacketRequestChunk.class }) {
			server.getKryo().register(type);
		}
		server.addListener(this);
		server.start();
		server.bind(port, port);
		out.println("Tile Engine stand-in listening on port " + port);
	}

	/**
	 * The port is the first argument, or config.yml's te_port.
	 */
	public static void main(String[] args) throws IOException {
		Map<String, Object> config = new Yaml().load(TileEngineServer.class.getResourceAsStream("/config.yml"));
		TileEngineServer server = new TileEngineServer(args.length > 0 ? Integer.parseInt(args[0]) : (Integer) config.get("te_port"), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			try {
				server.console(line);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		server.stop();
		System.exit(0);
	}

	/**
	 * One console line: say text, place x y tileID (on plane 1) or break x y layer.
	 */
	public void console(String line) {
		String[] words = line.trim().split(" +");
		if (words[0].equals("say")) {
			PacketSendMessage message = new PacketSendMessage();
			message.message = line.trim().substring(4);
			server.sendToAllTCP(message);
			return;
		}
		int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]), value = Integer.parseInt(words[3]);
		if (words[0].equals("place")) {
			tiles(x >> 4)[1][x & 15][y] = value;
			PacketPlaceTile place = new PacketPlaceTile();
			place.x = x;
			place.y = y;
			place.tileID = value;
			server.sendToAllTCP(place);
		} else if (words[0].equals("break")) {
			tiles(x >> 4)[value][x & 15][y] = 0;
			PacketBreakTile breakTile = new PacketBreakTile();
			breakTile.x = x;
			breakTile.y = y;
			breakTile.layer = value;
			server.sendToAllTCP(breakTile);
		}
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Made on first use: sky above tile y 155, grass, dirt, then stone on plane 1, dirt behind it on
	 * plane 0, and tall grass and leaves above it on plane 2.
	 */
	private synchronized int[][][] tiles(int chunkX) {
		return chunks.computeIfAbsent(chunkX, k -> {
			int[][][] tiles = new int[3][16][256];
			for (int x = 0; x < 16; x++) {
				tiles[2][x][154] = x % 4 == 0 ? 16 : x % 4 == 2 ? 41 : 0;
				for (int y = 155; y < 256; y++) {
					tiles[0][x][y] = 30;
					tiles[1][x][y] = y == 155 ? 3 : y < 160 ? 2 : 15;
				}
			}
			return tiles;
		});
	}

	/**
	 * GZIP around Java serialization of SaveGameTile[plane][x][y], then the biome, which differs
	 * from chunk to chunk.
	 */
	private byte[] tileData(int chunkX) throws IOException {
		int[][][] tiles = tiles(chunkX);
		SaveGameTile[][][] save = new SaveGameTile[3][16][256];
		for (int plane = 0; plane < 3; plane++) {
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 256; y++) {
					save[plane][x][y] = new SaveGameTile();
					save[plane][x][y].setTileID(tiles[plane][x][y]);
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream objectOut = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			objectOut.writeObject(save);
			objectOut.writeInt(Math.floorMod(chunkX, 5));
		}
		return bytes.toByteArray();
	}

	@Override
	public void received(Connection connection, Object object) {
		try {
			if (object instanceof PacketPlayerInfo) {
				connection.setName(((PacketPlayerInfo) object).mpName);
				out.println("player info: " + connection);
				PacketSetFlag flag = new PacketSetFlag();
				flag.flag = 7;
				connection.sendTCP(flag);
			} else if (object instanceof PacketLogin) {
				out.println("login: " + ((PacketLogin) object).name + " " + ((PacketLogin) object).password);
			} else if (object instanceof PacketNotifyReady) {
				out.println("ready: " + connection);
				connection.sendTCP(new PacketNotifyReady());
			} else if (object instanceof PacketRequestChunk) {
				PacketReceiveChunk chunk = new PacketReceiveChunk();
				chunk.chunkX = (int) ((PacketRequestChunk) object).chunkX;
				chunk.tileData = tileData(chunk.chunkX);
				out.println("chunk " + chunk.chunkX + " sent, " + chunk.tileData.length + " bytes");
				connection.sendTCP(chunk);
			} else if (object instanceof PacketSendMessage) {
				PacketSendMessage message = (PacketSendMessage) object;
				out.println("message " + message.id + ": " + message.message);
				message.message = "<" + connection + "> " + message.message;
				server.sendToAllTCP(message);
			} else if (object instanceof PacketTileAction) {
				PacketTileAction action = (PacketTileAction) object;
				out.println("tile action: " + action.x + " " + action.y + " lc " + flag(action, "lc") + " rc " + flag(action, "rc"));
			}
		} catch (IOException | ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * lc and rc are package-private in the client's packet class.
	 */
	private static Object flag(Object packet, String name) throws ReflectiveOperationException {
		Field field = packet.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(packet);
	}
}
