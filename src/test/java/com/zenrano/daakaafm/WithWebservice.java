package com.zenrano.daakaafm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import webservice.Webservice;

/** Each test runs a new AppConfig against the webservice stand-in, on API_URL's port, over a copy of stubs/server/data. */
abstract class WithWebservice {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	protected Application app = RuntimeEnvironment.getApplication();
	protected File data;
	protected HttpServer server;

	@Before
	public void startWebservice() throws Exception {
		// AppConfig is held in a static field, so without this a config from an earlier test would
		// leak into this one.
		newProcess();
		data = folder.newFolder();
		// The path is relative to the working directory. Only the top level is copied, and a
		// subfolder becomes an empty folder.
		for (File file : new File("stubs/server/data").listFiles())
			Files.copy(file.toPath(), new File(data, file.getName()).toPath());
		// A fixed port, so a second run on the same machine at the same time fails to bind.
		server = Webservice.start(data, 8089);
	}

	@After
	public void stopWebservice() {
		// stop(0) closes at once, freeing the port for the next test's start.
		server.stop(0);
	}

	/** Drops the process-wide AppConfig, as a new start of the app's process does. */
	static void newProcess() throws Exception {
		Field config = AppConfig.class.getDeclaredField("config");
		config.setAccessible(true);
		// The receiver is null because the field is static.
		config.set(null, null);
	}

	protected String example() throws Exception {
		return Files.readString(new File(data, "42.json").toPath());
	}

	protected AppConfig storeExample() throws Exception {
		AppConfig config = AppConfig.getInstance(app);
		config.storePlist(example());
		return config;
	}

	/** Runs the main looper until the condition holds, for 10 s at most, as the app's background tasks go on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// On timeout this returns without failing, so the caller has to assert the condition
		// itself.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to run between looper runs.
			Thread.sleep(20);
		}
	}
}
