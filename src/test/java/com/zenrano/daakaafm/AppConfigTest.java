/*
 * Tests of how AppConfig.storePlist accepts a configuration and stores it. The cases are a
 * configuration without tabs or images, an image whose file name changed, and a first tab whose
 * settings come back as text.
 */
package com.zenrano.daakaafm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest extends WithWebservice {

	@Test
	public void storePlistRefusesAConfigurationWithoutTabsOrImages() throws Exception {
		AppConfig config = AppConfig.getInstance(app);
		SharedPreferences settings = app.getSharedPreferences("radiokingpreferences", 0);
		// A stored update stamp makes it visible which rejections keep it and which clear it.
		settings.edit().putString("date_derniere_maj_phone", "2020-01-01T00:00:00+00:00").commit();
		assertTrue(config.storePlist(example()));
		// A missing onglets list or an empty one is refused, and the stamp stays.
		assertFalse(config.storePlist("{\"idapplications\":\"42\",\"images\":[]}"));
		assertFalse(config.storePlist("{\"idapplications\":\"42\",\"onglets\":[],\"images\":[]}"));
		assertEquals("2020-01-01T00:00:00+00:00", settings.getString("date_derniere_maj_phone", null));
		// A configuration without images is refused and clears the stamp, while the configuration
		// accepted earlier is still served.
		assertFalse(config.storePlist("{\"idapplications\":\"42\",\"onglets\":[{\"titre\":\"Autre\"}]}"));
		assertNull(settings.getString("date_derniere_maj_phone", null));
		assertEquals("Direct", config.getFirstOnglet().getConfig().get("titre"));
	}

	@Test
	public void storePlistDeletesAnImageWhoseNameChangedAndKeepsTheOthers() throws Exception {
		AppConfig config = AppConfig.getInstance(app);
		// Inserted before the existing logo entry by replacing that entry's opening; %s becomes
		// the stored file name of the "fond" image.
		String image = "{\"key\":\"fond\",\"nom\":\"%s\",\"url\":\"http://localhost:8089/logo.png\"}, {\"key\": \"logo\"";
		assertTrue(config.storePlist(example().replace("{ \"key\": \"logo\"", String.format(image, "fond1"))));
		// The logo is overwritten with one byte, so a length of 1 later shows it was kept rather
		// than downloaded again.
		Files.write(app.getFileStreamPath("logo").toPath(), new byte[] {1});
		assertTrue(config.storePlist(example().replace("{ \"key\": \"logo\"", String.format(image, "fond2"))));
		assertFalse(app.getFileStreamPath("fond1").exists());
		assertTrue(app.getFileStreamPath("fond2").exists());
		assertEquals(1, app.getFileStreamPath("logo").length());
		assertTrue(config.images.containsKey("fond2"));
	}

	@Test
	public void getFirstOngletCopiesEachSettingButTheStreamsAsText() throws Exception {
		MenuItem onglet = storeExample().getFirstOnglet();
		assertEquals("radio", onglet.getType());
		// The number comes back as "1.0", a JSON null as the text "null", and the flux list is
		// left out.
		assertEquals("1.0", onglet.getConfig().get("ordre"));
		assertEquals("null", onglet.getConfig().get("couleur"));
		assertFalse(onglet.getConfig().containsKey("flux"));
	}
}
