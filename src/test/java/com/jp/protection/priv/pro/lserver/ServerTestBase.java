/*
 * start builds Properties whose statistics.file points into the per-test temporary folder, then
 * adds the given settings and keeps the started server in the server field. run sends one command
 * line to that server. After each test, release frees the server if one was started.
 */
package com.jp.protection.priv.pro.lserver;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// starts the server as main does, with a statistics file of the test's own
public abstract class ServerTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected LicensingServer server;

	// settings: key=value pairs
	protected LicensingServer start(String... settings) throws Exception {
		Properties properties = new Properties();
		// This is set before the loop, so a setting named statistics.file replaces it.
		properties.setProperty("statistics.file", statisticsFile().getPath());
		for (String setting : settings) {
			// The limit of 2 keeps a value containing "=" whole. A setting with no "=" has no
			// pair[1] and throws.
			String[] pair = setting.split("=", 2);
			properties.setProperty(pair[0], pair[1]);
		}
		server = LicensingServer.start(properties);
		return server;
	}

	protected File statisticsFile() {
		return new File(folder.getRoot(), "statistics.csv");
	}

	protected String run(String line) {
		return server.process(line);
	}

	@After
	public void release() {
		if (server != null) {
			server.release();
		}
	}
}
