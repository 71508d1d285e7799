/*
 * Runs TileEngineBridge inside the MinecraftServer from the standin.minecraft package, with no
 * Tile Engine server listening at the default address, and checks its commands, world, chunk
 * decoding and event handlers. Each job types a line into the server console through run and reads
 * back what the server printed, or reads blocks, biomes and the player's location directly. Every
 * static field is set once in enable and shared by all jobs, and jobs run in name order, so later
 * jobs start from the world, chunks and player position that earlier jobs left. receive imitates
 * an arriving chunk: it serializes a tile array and a biome number into gzip bytes and queues the
 * packet in the plugin's network, and the job then reads that chunk to see what the plugin made of
 * it.
 */
package tech.norredor.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import net.solrevik.client.network.Network;
import net.solrevik.shared.SaveGameTile;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.minecraft.MinecraftServer;

/**
 * The host-side jobs, with the plugin enabled by the stand-in Minecraft server and no Tile Engine
 * server to reach. Runs in name order: job12 stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostJobsTest {

	/**
	 * Collects everything the server prints; run clears it before each line, so what run returns
	 * holds only that line's output.
	 */
	private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private static File folder;
	private static MinecraftServer server;
	private static TileEngineBridge plugin;

	@BeforeClass
	public static void enable() throws IOException, InterruptedException {
		// A fresh, empty folder, so the plugin finds no config.yml and writes its default, which
		// job01 then compares with the resource file.
		folder = Files.createTempDirectory("server").toFile();
		server = new MinecraftServer(folder, "Steve", new PrintStream(console, true));
		plugin = (TileEngineBridge) server.enable();
		// The connect that onEnable started off the server thread
		for (int i = 0; i < 100 && TileEngineBridge.network.state != 2; i++) {
			// Waits at most 100 × 50 ms = 5 s for state 2; if the state never comes, setup still
			// goes on and job01 fails on its state check instead.
			Thread.sleep(50);
		}
	}

	/**
	 * Returns only what was printed by the time console returns, so output a command writes later
	 * from another thread is not in the result.
	 */
	private static String run(String line) {
		console.reset();
		server.console(line);
		return console.toString();
	}

	private static void assertAt(World world, int x, int y, int z) {
		Location location = server.player.getLocation();
		assertSame(world, location.getWorld());
		// World by identity, then the three block coordinates as one string so a failure shows all
		// of them; a player at 1.5, 101.0, 5.9 reads as "1 101 5".
		assertEquals(x + " " + y + " " + z, location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
	}

	/**
	 * Puts a received chunk of empty tiles but one, at plane 1, x 0, tile y 155, as the network does.
	 */
	private static Network.PacketReceiveChunk receive(int chunkX, SaveGameTile tile, int tileId, int biome) throws IOException {
		// Three planes of 16 columns by 256 tiles, each slot filled so the reader never meets a
		// null tile.
		SaveGameTile[][][] tiles = new SaveGameTile[3][16][256];
		for (SaveGameTile[][] plane : tiles) {
			for (SaveGameTile[] column : plane) {
				for (int y = 0; y < column.length; y++) {
					column[y] = new SaveGameTile();
				}
			}
		}
		// The id is set on the caller's tile rather than a new one, so a subclass such as
		// ForeignTile keeps its own class in the stream.
		tile.setTileID(tileId);
		tiles[1][0][155] = tile;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The biome int follows the tile array in the same gzip stream; closing the stream in
		// try-with-resources writes the gzip trailer before toByteArray reads the bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(tiles);
			out.writeInt(biome);
		}
		Network.PacketReceiveChunk packet = new Network.PacketReceiveChunk();
		packet.chunkX = chunkX;
		packet.tileData = bytes.toByteArray();
		// Queued under chunkX, the key job05TileIdPastTheTable later checks was removed.
		TileEngineBridge.network.receivedChunks.put(chunkX, packet);
		return packet;
	}

	@Test
	public void job01EnableWritesDefaultConfigReadsItAndFailedConnectLeavesState2() throws IOException {
		File config = new File(folder, "plugins/TileEngineBridge/config.yml");
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml"))),
				new String(Files.readAllBytes(config.toPath())));
		// The address and port come from the default config written during enable.
		assertEquals("127.0.0.1:25600", plugin.getTileEngineServer() + ":" + plugin.getTileEnginePort());
		assertEquals("TileEngineBridge", TileEngineBridge.network.mpName);
		// Nothing listens at the configured address, so the connect started in enable ends in
		// state 2 with an IOException kept in exception.
		assertEquals(2, TileEngineBridge.network.state);
		assertTrue(TileEngineBridge.network.exception instanceof IOException);
	}

	@Test
	public void job01SilentServerLeavesTheServerThreadFree() throws IOException {
		// Port 0 binds a free port whose socket accepts the connection but never replies, so the
		// handshake has to wait.
		try (ServerSocket silent = new ServerSocket(0)) {
			TileEngineBridge.network.connect("127.0.0.1", silent.getLocalPort(), "TileEngineBridge", "changeme");
			long start = System.currentTimeMillis();
			// The empty task passed to server.run must come back within 2 s while that connect
			// still waits.
			server.run(() -> {
			});
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}

	@Test
	public void job03TeconnectAttemptsWhenNotConnected() {
		// Still disconnected since enable, so the command tries again and prints the yellow
		// notice.
		assertTrue(run("/teconnect").contains(ChatColor.YELLOW + "Attempting to connect to Tile Engine server..."));
	}

	@Test
	public void job04TegotoCreatesTheWorldOnceAndMovesThePlayer() {
		String said = run("/tegoto");
		assertTrue(said.contains("Translating Tile Engine server 127.0.0.1:25600 to Minecraft!"));
		assertTrue(said.contains(ChatColor.RED + "Currently not connected to Tile Engine"));
		World world = plugin.getTileEngineWorld();
		assertSame(TileEngineWorldTranslator.class, world.getGenerator().getClass());
		assertFalse(world.isAutoSave());
		// The player lands one block above the gold block at 1, 100, 5.
		assertAt(world, 1, 101, 5);
		assertEquals(Material.GOLD_BLOCK, world.getBlockAt(1, 100, 5).getType());
		// A second /tegoto creates nothing more: two worlds remain, the main one and the Tile
		// Engine one.
		assertTrue(run("/tegoto").contains("You're already in the Tile Engine world!"));
		assertEquals(2, server.getWorlds().size());
	}

	@Test
	public void job05GrassFollowsTheBiomeAndTheBiomeCoversTheChunk() throws IOException {
		// Each index is the biome number sent; grass and biomes give the expected top block and
		// biome, and numbers 0 and 5 both expect forest grass.
		Material[] grass = { Material.GRASS, Material.GRASS, Material.COAL_BLOCK, Material.MYCEL, Material.SNOW_BLOCK, Material.GRASS };
		Biome[] biomes = { Biome.FOREST, Biome.DESERT, Biome.HELL, Biome.MUSHROOM_ISLAND, Biome.ICE_FLATS, Biome.FOREST };
		World world = plugin.getTileEngineWorld();
		for (int biome = 0; biome < grass.length; biome++) {
			// Chunks 50 to 55 are used by no other job here, so none exists before its data is
			// queued.
			int chunkX = 50 + biome;
			receive(chunkX, new SaveGameTile(), 3, biome);
			// The tile at plane 1, tile y 155 shows at block z 1, y 100; chunk 50 starts at block
			// x 800.
			assertEquals(grass[biome], world.getBlockAt(chunkX * 16, 100, 1).getType());
			// All 256 columns, x = column / 16 and z = column % 16, carry the biome; column 17,
			// for one, is x + 1, z 1.
			for (int column = 0; column < 256; column++) {
				assertEquals(biomes[biome], world.getBlockAt(chunkX * 16 + column / 16, 0, column % 16).getBiome());
			}
		}
	}

	/**
	 * Outside the tile package, so not on the allow-list.
	 */
	static class ForeignTile extends SaveGameTile {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void job05ClassOutsideTheAllowListEndsTheReadAndLeavesTheChunkAsCreated() throws IOException {
		World world = plugin.getTileEngineWorld();
		// Chunk 0 already holds job04's gold block; regenerating it makes the plugin read this
		// packet, whose foreign class stops the read.
		receive(0, new ForeignTile(), 2, 1);
		world.regenerateChunk(0, 0);
		// Nothing from the packet is placed and no biome set, yet the gold block still appears
		// after regeneration.
		assertEquals(Material.AIR, world.getBlockAt(0, 100, 1).getType());
		assertNull(world.getBlockAt(0, 0, 0).getBiome());
		assertEquals(Material.GOLD_BLOCK, world.getBlockAt(1, 100, 5).getType());
	}

	@Test
	public void job05TileIdPastTheTableIsSwallowedByChunkReceiveEvent() throws IOException {
		World world = plugin.getTileEngineWorld();
		// Reading a block loads chunk 60 before its packet is queued, so the packet goes through
		// chunkReceiveEvent and not through generation.
		world.getBlockAt(60 * 16, 0, 0).getType();
		// Tile id 88 lies past the plugin's id table; the event must not throw and must still drop
		// the queued packet.
		Network.PacketReceiveChunk packet = receive(60, new SaveGameTile(), 88, 0);
		plugin.chunkReceiveEvent(new Network.ChunkReceiveEvent(world, packet));
		assertFalse(TileEngineBridge.network.receivedChunks.containsKey(60));
	}

	@Test
	public void job09TeleaveReturnsToTheMainSpawn() {
		// Ensures the player is in the Tile Engine world whatever earlier jobs left.
		run("/tegoto");
		assertTrue(run("/teleave").contains("Leaving Tile Engine world..."));
		// Main world spawn is 0, 64, 0; a second /teleave finds the player already out.
		assertAt(server.getWorlds().get(0), 0, 64, 0);
		assertTrue(run("/teleave").contains("You're not in the Tile Engine world."));
	}

	@Test
	public void job10BlockAndEntityEventsAreCancelledOnlyInTheTileEngineWorld() {
		run("/tegoto");
		// break and explode are console lines of the test server that fire those events and print
		// whether they were cancelled.
		assertTrue(run("break 1 100 5").contains("break cancelled"));
		assertTrue(run("explode").contains("explosion cancelled"));
		// No console line fires this event, so it is called directly and its flag read back.
		EntityChangeBlockEvent change = new EntityChangeBlockEvent(server.player);
		server.callEvent(change);
		assertTrue(change.isCancelled());
		run("/teleave");
		// Block 0, 63, 0 is just under the main spawn, in the main world.
		assertTrue(run("break 0 63 0").contains("block broken"));
		assertTrue(run("explode").contains("exploded"));
		change = new EntityChangeBlockEvent(server.player);
		server.callEvent(change);
		assertFalse(change.isCancelled());
	}

	@Test
	public void job11FlightIsAllowedOnlyInTheTileEngineWorld() {
		run("/tegoto");
		// Entering the Tile Engine world grants flight and leaving it takes flight away.
		assertTrue(server.player.getAllowFlight());
		run("/teleave");
		assertFalse(server.player.getAllowFlight());
		// Between two other worlds, a creative player's flight is left alone
		World nether = server.createWorld(new WorldCreator("world_nether"));
		server.player.setAllowFlight(true);
		// The teleport goes from the main world to the nether, so flight set by hand must survive
		// it.
		server.run(() -> server.player.teleport(nether.getSpawnLocation()));
		assertTrue(server.player.getAllowFlight());
	}

	@Test
	public void job12QuitInTheTileEngineWorldMovesThePlayerToTheMainSpawn() {
		run("/tegoto");
		// Quitting inside the Tile Engine world puts the player back at main spawn, which the
		// server's quit line reports.
		assertTrue(run("quit").contains("Steve is in world at 0, 64, 0"));
	}
}
