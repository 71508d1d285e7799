// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

	private static final Map<Class<?>, JavaPlugin> plugins = new ConcurrentHashMap<>();
	private File dataFolder;
	private FileConfiguration config;

	public JavaPlugin() {
		plugins.put(getClass(), this);
	}

	/**
	 * Called by the server once it has created the plugin, before onEnable.
	 */
	public final void init(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
		// With no instance of the class this gives null, where Bukkit's getPlugin throws for a
		// class its plugin loader did not load.
		return clazz.cast(plugins.get(clazz));
	}

	public Logger getLogger() {
		return Logger.getLogger(getClass().getSimpleName());
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		return Bukkit.getServer().getPluginCommand(name);
	}

	/**
	 * Copies the jar's config.yml into the data folder unless one is there already.
	 */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) return;
		file.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			// A missing config.yml throws here, where Bukkit's loader gives an empty configuration
			// instead.
			try (InputStream in = new FileInputStream(new File(dataFolder, "config.yml"))) {
				Map<String, Object> values = new Yaml().load(in);
				config = new FileConfiguration(values) {
				};
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}
}
