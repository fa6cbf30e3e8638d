/*
 * Stand-in for Google Cloud Messaging (stubs/, see README): only the scope under which a push
 * token is asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
