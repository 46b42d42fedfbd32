// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The plugins' settings: config/taurus.properties under the folder that WORKDIR names. */
public class Settings {
	private static final Properties props = new Properties();

	static {
		try (InputStream in = new FileInputStream(System.getProperty("WORKDIR") + "/config/taurus.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String get(String key) {
		return props.getProperty(key);
	}
}
