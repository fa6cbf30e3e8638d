/*
 * Stand-in for Google's push instance ids (stubs/, see README): the token of this install is made
 * on this machine, a random id kept in the app's preferences, so it stays the same from one start
 * to the next.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * Makes no network call and never throws IOException, unlike Google's.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle options) {
		String key = authorizedEntity + "/" + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}
}
