package com.zenrano.daakaafm.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenrano.daakaafm.AppConfig;
import com.zenrano.daakaafm.R;
import com.zenrano.daakaafm.Webservices;

/*
 * Service démarré par l'écran de lancement : récupère le jeton de notification de l'appareil et
 * l'enregistre auprès du webservice pour l'application.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	/**
	 * Runs on the service's worker thread, so the blocking token request is allowed here. A
	 * failure is printed, and the device stays unregistered until the service is started again.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String idapplications = AppConfig.readIdApplications(this);
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Webservices.registerDevice(idapplications, token, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
