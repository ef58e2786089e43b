package com.xyz.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's settings, read once from config.properties on the classpath. No Context is needed,
 * so constant classes can call it while they load. A missing key gives null.
 */
public class Configuration {
	private static Properties props = null;

	public static synchronized String getString(String key) {
		// Loaded once and never retried: a missing file leaves props empty, so every key gives
		// null. A read that fails keeps the keys read before it. Synchronized so only one thread
		// loads.
		if (props == null) {
			props = new Properties();
			InputStream in = Configuration.class.getClassLoader().getResourceAsStream("config.properties");
			if (in != null) {
				try {
					props.load(new InputStreamReader(in, "UTF-8"));
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return props.getProperty(key);
	}
}
