/*
 * Runs the registration service synchronously and then checks that this device's token reached the
 * tokens file the test server keeps for application 42.
 */
package com.zenrano.daakaafm;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenrano.daakaafm.notifications.RegistrationIntentService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest extends WithWebservice {

	@Test
	public void theServiceRegistersThisInstallsTokenForTheApp() throws Exception {
		Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
		// The token is requested again with the same sender id and scope the service used.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		assertTrue(Files.readAllLines(new File(data, "42.tokens").toPath()).contains(token));
	}
}
