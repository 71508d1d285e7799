// Stand-in for the Bukkit API, which the Minecraft server provides.
package org.bukkit.configuration.file;

import java.util.Map;

/**
 * The values of a loaded config.yml.
 */
public abstract class FileConfiguration {

	private final Map<String, Object> values;

	protected FileConfiguration(Map<String, Object> values) {
		this.values = values;
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		Object value = values.get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
