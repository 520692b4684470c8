package com.pg.helper.constant;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The switches of privacygateway.properties (in the working directory, or
 * the file that -Dpg.config names). The file is read at every call, as an
 * operator flips them while the program runs.
 */
public final class PCHelperConstant {

	private static Logger logger = LogManager.getLogger(PCHelperConstant.class);

	private PCHelperConstant() {
	}

	public static boolean isJobEnabled(String triggerName) {
		// A missing key or an unreadable file gives false, as parseBoolean(null) is false.
		return Boolean.parseBoolean(getProperty(triggerName));
	}

	/** true on the main machine */
	public static boolean isParacloud() {
		return Boolean.parseBoolean(getProperty("paracloud"));
	}

	public static boolean isJobsStopEnabled() {
		return Boolean.parseBoolean(getProperty("stopJobsEnabled"));
	}

	public static String getODBCallFrequency() {
		// null when the key is absent.
		return getProperty("odbCallFrequency");
	}

	private static String getProperty(String key) {
		// The tests point pg.config at a temporary file, so it must be read here on each call.
		String configFile = System.getProperty("pg.config", "privacygateway.properties");
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(configFile))) {
			properties.load(reader);
		} catch (IOException e) {
			// A read failure is only logged; every key then reads as null.
			logger.error("cannot read " + configFile + " : " + e.getMessage());
		}
		return properties.getProperty(key);
	}
}
