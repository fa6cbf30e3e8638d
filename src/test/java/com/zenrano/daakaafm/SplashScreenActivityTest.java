/*
 * Tests of the launch through SplashScreenActivity_. A first start downloads and stores the
 * configuration, starts the registration service and opens the first tab. A second start reuses
 * the stored configuration unless the server file's modification time moved. A failed status call
 * still downloads in the background. An offline first start asks the user to connect, and a dead
 * server with nothing stored reports a missing configuration.
 */
package com.zenrano.daakaafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrano.daakaafm.notifications.RegistrationIntentService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends WithWebservice {

	/**
	 * Waits until the splash starts another activity and checks that the splash itself finishes.
	 */
	private Intent launch() throws Exception {
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
		Intent[] started = new Intent[1];
		// A one-element array, because the lambda may only assign to an effectively final
		// variable.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertTrue(activity.isFinishing());
		return started[0];
	}

	@Test
	public void firstStartStoresTheConfigurationAndOpensTheFirstTab() throws Exception {
		Intent tab = launch();
		assertEquals(Lecture_.class.getName(), tab.getComponent().getClassName());
		assertEquals("Direct", tab.getStringExtra("titre"));
		assertEquals("radio", tab.getStringExtra("type"));
		// The extras copy the first tab's settings: ordre as "1.0", couleur present but null, and
		// no flux.
		assertEquals("1.0", tab.getStringExtra("ordre"));
		assertTrue(tab.hasExtra("couleur"));
		assertNull(tab.getStringExtra("couleur"));
		assertFalse(tab.hasExtra("flux"));
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		assertTrue(Files.readString(app.getFileStreamPath("configuration.json").toPath()).contains("Daakaa FM Musique"));
		assertTrue(app.getFileStreamPath("logo").length() > 0);
		// The stored stamp is the server file's modification time, formatted in UTC with a literal
		// "+00:00".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(sdf.format(new Date(new File(data, "42.json").lastModified())),
				app.getSharedPreferences("radiokingpreferences", 0).getString("date_derniere_maj_phone", null));
	}

	@Test
	public void aSecondStartWithTheSameServerDateOpensFromTheStoredConfiguration() throws Exception {
		launch();
		File file = new File(data, "42.json");
		long date = file.lastModified();
		// New content with an unchanged modification time must not be fetched, so the stored
		// "Direct" stays.
		Files.writeString(file.toPath(), example().replace("Direct", "Changé"));
		file.setLastModified(date);
		newProcess();
		assertEquals("Direct", launch().getStringExtra("titre"));

		// Moving the time 60000 ms later makes the next start fetch the changed content.
		file.setLastModified(date + 60000);
		newProcess();
		assertEquals("Changé", launch().getStringExtra("titre"));
	}

	@Test
	public void aFailedStatusCallStillDownloadsTheConfigurationOffTheMainThreadAndOpensTheTab() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		// The status call answers 500.
		server.createContext("/app/42/lastmod", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
		// The logo request blocks for up to 5 s until the test releases it, which holds the
		// download halfway through.
		server.createContext("/logo.png", exchange -> {
			asked.countDown();
			try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
		waitFor(() -> asked.getCount() == 0);
		// The main looper was free while the download waited on its logo.
		assertFalse(activity.isFinishing());
		answer.countDown();
		waitFor(() -> activity.isFinishing());
		assertEquals("Direct", shadowOf(activity).getNextStartedActivity().getStringExtra("titre"));
		// After a failed status call no update stamp is stored.
		assertNull(app.getSharedPreferences("radiokingpreferences", 0).getString("date_derniere_maj_phone", null));
	}

	@Test
	public void anOfflineFirstStartAsksToConnectAndRetries() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and wifi are reported disconnected.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.first_launch), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.need_connected), shadowOf(dialog).getMessage());

		// Wifi comes back before the positive button is pressed, so the retry gets through.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(Lecture_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withTheWebserviceDownAndNothingStoredTheConfigurationIsMissing() throws Exception {
		// With the server stopped and nothing stored, only the missing_config dialog shows and no
		// activity starts.
		server.stop(0);
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.missing_config), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
