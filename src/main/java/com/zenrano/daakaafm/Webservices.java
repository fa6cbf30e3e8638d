/*
 * Makes the app's blocking HTTP calls to the configured API: each builds a URL from API_URL, the
 * application id and the mobile key, and reports failure as null or false instead of throwing.
 * They must run off the main thread, as SplashScreenActivity does through its background methods.
 */
package com.zenrano.daakaafm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Webservices {

	public static Map<String,String> getStatus(String idapplication, Context ctx) {
		// Status request with 5-second connect and read timeouts; a timeout, HTTP error or JSON
		// without a date field returns null.
		String majUrl = ctx.getString(R.string.API_URL) + "/app/" +idapplication +"/lastmod?key="+ctx.getString(R.string.APIKEY_MOBILE);
		Map<String, String> infos = new HashMap<String,String>();
		try {
			URL url = new URL(majUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000); 
			InputStream is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
			String content = "";
			String line;
			while ((line = reader.readLine()) != null)  
			 content += line;
			// Lines are joined without separators before parsing. A success always reports status
			// active, with the JSON date field as dateDerniereMaj.
			JSONObject jObject = new JSONObject(content);
			infos.put("status", "active");
			infos.put("dateDerniereMaj",jObject.getString("date"));
			is.close();
			return infos;
		} catch (SocketTimeoutException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	//Récupération de la fiche application (plist) depuis le webservice
	public static String getPlist(String idapplication, Context ctx) {
		// No timeouts are set here, so the platform defaults apply; any failure returns null, and
		// line breaks in the body are dropped.
		String dataURL = ctx.getString(R.string.API_URL) + "/app/" +idapplication +"/android?key="+ctx.getString(R.string.APIKEY_MOBILE);
		String content;
		try {
			URL url = new URL(dataURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			InputStream is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
			String line;
			content = "";
			while ((line = reader.readLine()) != null)  
			 content += line;
			is.close();
		} catch (Exception e) {		
			return null;
		}
		return content;
	}

	//Enregistrement du jeton de notification de l'appareil auprès du webservice
	public static boolean registerDevice(String idapplication, String token, Context ctx) {
		// The token is appended as is, and success means only a 200 response; any other code or
		// exception gives false.
		String deviceURL = ctx.getString(R.string.API_URL) + "/app/" +idapplication +"/device?key="+ctx.getString(R.string.APIKEY_MOBILE)+"&token="+token;
		try {
			URL url = new URL(deviceURL);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}
}
