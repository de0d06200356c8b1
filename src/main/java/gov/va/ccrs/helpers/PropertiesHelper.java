package gov.va.ccrs.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;

/**
 * Reads the settings from config.properties in the working directory.
 */
public class PropertiesHelper {
	private static final Properties _prop = new Properties();

	// Static block to load configuration properties globally once per class
	static {
		try (InputStream input = new FileInputStream("config.properties")) {
			_prop.load(input);
		} catch (final IOException ex) {
			LogHelper.Log(Level.ERROR, ex);
		}
	}

	/**
	 * Get the value of a setting.
	 * @param key
	 * @return String the value, or null when the key is not set
	 */
	public static String getProperty(final String key) {
		return _prop.getProperty(key);
	}
}
