// Заглушка вместо GoogleCloudMessaging: только область токена, которую передаёт приложение.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
