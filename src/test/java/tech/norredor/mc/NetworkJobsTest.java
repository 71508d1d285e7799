/*
 * Runs TileEngineBridge against a real socket to the TileEngineServer from standin.tileengine on a
 * free loopback port, with a config written before enable pointing at it. Two buffers capture
 * output: minecraft holds what the Minecraft server prints and is cleared by run, while tileEngine
 * holds what the Tile Engine server logs and is never cleared. Jobs drive both sides through their
 * console methods and, because the network works off the calling thread, wait with await until a
 * block, a log line or the connection state shows the effect. Static fields are shared, and each
 * job relies on the name order to start from the state the one before left.
 */
package tech.norredor.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.minecraft.MinecraftServer;
import standin.tileengine.TileEngineServer;

/**
 * The network jobs, with the plugin enabled by the stand-in Minecraft server and connected to the
 * stand-in Tile Engine server on a free loopback port. Runs in name order: each job builds on the
 * one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkJobsTest {

	private static final ByteArrayOutputStream minecraft = new ByteArrayOutputStream();
	private static final ByteArrayOutputStream tileEngine = new ByteArrayOutputStream();
	/**
	 * Kept so job13 can start a new Tile Engine server on the same port.
	 */
	private static int port;
	private static TileEngineServer tileEngineServer;
	private static MinecraftServer server;

	@BeforeClass
	public static void start() throws IOException {
		// Binding port 0 and closing the socket at once yields a free port for the
		// TileEngineServer to bind next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		tileEngineServer = new TileEngineServer(port, new PrintStream(tileEngine, true));
		// The config exists before enable, under a fresh temp folder, so the plugin reads these
		// settings instead of writing its default.
		File config = Files.createTempDirectory("server").resolve("plugins/TileEngineBridge/config.yml").toFile();
		config.getParentFile().mkdirs();
		String settings = "te_server: 127.0.0.1\nte_port: " + port + "\nte_user: Bridge\nte_password: secret\n";
		Files.write(config.toPath(), settings.getBytes());
		// Three getParentFile calls climb from config.yml past TileEngineBridge and plugins to the
		// temp folder, the server's root.
		server = new MinecraftServer(config.getParentFile().getParentFile().getParentFile(), "Steve", new PrintStream(minecraft, true));
		server.enable();
		// An existing config is kept
		assertEquals(settings, new String(Files.readAllBytes(config.toPath())));
	}

	private static String run(String line) {
		minecraft.reset();
		server.console(line);
		return minecraft.toString();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for up to 100 tries, about 10 s, then asserts once more so a timeout
		// fails with the condition still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void await(ByteArrayOutputStream console, String text) throws InterruptedException {
		await(() -> console.toString().contains(text));
	}

	private static void assertBlock(Material type, int data, Block block) {
		// Type and data compared as one string, for example LONG_GRASS:1, so a failure shows both.
		assertEquals(type + ":" + data, block.getType() + ":" + block.getData());
	}

	@Test
	public void job02HandshakeLogsInAndReachesState1() throws InterruptedException {
		// The three handshake lines must appear in this order, with the user and password from the
		// written config.
		await(tileEngine, "player info: Bridge\nlogin: Bridge secret\nready: Bridge");
		await(() -> TileEngineBridge.network.state == 1);
	}

	@Test
	public void job03TeconnectWhenConnected() throws InterruptedException {
		// job02 may end before the plugin counts itself connected, so this waits first.
		await(TileEngineBridge::teConnected);
		assertTrue(run("/teconnect").contains("Already connected to Tile Engine server!"));
	}

	@Test
	public void job05TegotoShowsTheTileEngineWorld() throws InterruptedException {
		run("/tegoto");
		World world = server.player.getWorld();
		// chunkX -1, 0 and 1 map to indexes 0, 1 and 2: snow on the west chunk, grass on the other
		// two.
		Material[] grass = { Material.SNOW_BLOCK, Material.GRASS, Material.GRASS };
		for (int chunkX = -1; chunkX <= 1; chunkX++) {
			// Column 4 of each chunk: x = -12, 4 and 20.
			int x = chunkX * 16 + 4;
			Block ground = world.getBlockAt(x, 100, 1);
			// Chunk data arrives over the socket, so the ground stays air until the plugin has
			// placed it.
			await(() -> ground.getType() != Material.AIR);
			assertBlock(grass[chunkX + 1], 0, ground);
			assertBlock(Material.DIRT, 0, world.getBlockAt(x, 99, 1));
			assertBlock(Material.STONE, 0, world.getBlockAt(x, 95, 1));
			// Plane 0 shows at z 0 and plane 2, with its plants, at z 2, one block above the
			// ground.
			assertBlock(Material.DIRT, 0, world.getBlockAt(x, 100, 0));
			assertBlock(Material.LONG_GRASS, 1, world.getBlockAt(x, 101, 2));
			assertBlock(Material.LEAVES_2, 1, world.getBlockAt(x - 2, 101, 2));
		}
		for (int column = 0; column < 256; column++) {
			// Chunk 1 covers x 16 to 31, and every one of its 256 columns must be desert.
			assertEquals(Biome.DESERT, world.getBlockAt(16 + column / 16, 0, column % 16).getBiome());
		}
		assertBlock(Material.GOLD_BLOCK, 0, world.getBlockAt(1, 100, 5));
	}

	@Test
	public void job06PlacedAndBrokenTilesShowLive() throws InterruptedException {
		// Block y is 255 minus tile y: tile y 155 is block 100, so tile y 150 is block 105.
		Block block = server.player.getWorld().getBlockAt(20, 105, 1);
		tileEngineServer.console("place 20 150 12");
		await(() -> block.getType() == Material.OBSIDIAN);
		tileEngineServer.console("break 20 150 1");
		await(() -> block.getType() == Material.AIR);
	}

	@Test
	public void job07ChatFromTileEngineReachesOnlyTheTileEngineWorld() throws InterruptedException {
		World world = server.player.getWorld();
		// Leaving first means "away" is sent while the player is outside the Tile Engine world.
		run("/teleave");
		tileEngineServer.console("say away");
		// A later packet: once it shows, the message before it was handled
		tileEngineServer.console("break 4 155 1");
		await(() -> world.getBlockAt(4, 100, 1).getType() == Material.AIR);
		run("/tegoto");
		tileEngineServer.console("say hello");
		// Back in the world, "hello" reaches Steve while "away" was never shown.
		await(minecraft, "[to Steve] [Tile Engine] hello");
		assertFalse(minecraft.toString().contains("away"));
	}

	@Test
	public void job08ChatInTheTileEngineWorldGoesToTheServer() throws InterruptedException {
		// Chat inside the Tile Engine world still shows locally at once.
		assertTrue(run("chat hi").contains("[to Steve] <Steve> hi"));
		run("/teleave");
		// Chat from the main world must not be sent to the Tile Engine server.
		run("chat elsewhere");
		run("/tegoto");
		run("chat again");
		// Both sent lines appear in order, each tagged with the Minecraft prefix.
		await(tileEngine, "message 17229: [Minecraft] <Steve> hi\nmessage 17229: [Minecraft] <Steve> again");
		assertFalse(tileEngine.toString().contains("elsewhere"));
		// The echo of "again" comes before this, and is not shown
		tileEngineServer.console("say done");
		await(minecraft, "[Tile Engine] done");
		// No line tagged with the bridge user Bridge, the form the echo of Steve's chat would
		// take, is shown.
		assertFalse(minecraft.toString().contains("<Bridge>"));
	}

	@Test
	public void job13LostConnectionIsToldAndTeconnectConnectsAgain() throws Exception {
		// Stopping the Tile Engine server must make the plugin tell the player the connection is
		// lost.
		tileEngineServer.stop();
		await(minecraft, "Lost connection to Tile Engine! (Try running /teconnect)");
		// A new server on the same port, logging to the same buffer, lets /teconnect reconnect.
		tileEngineServer = new TileEngineServer(port, new PrintStream(tileEngine, true));
		assertTrue(run("/teconnect").contains("Attempting to connect to Tile Engine server..."));
		await(minecraft, "Connected to Tile Engine!");
	}

	@Test
	public void job14TileActionReachesTheServer() throws InterruptedException {
		// job13 only waits for the message, so this waits until the plugin counts itself
		// connected.
		await(TileEngineBridge::teConnected);
		TileEngineBridge.network.tileAction(3, 4, true, false);
		// The arguments appear in the order passed, the two flags labelled lc and rc.
		await(tileEngine, "tile action: 3 4 lc true rc false");
	}
}
