/* Stand-in for Google Play services' GoogleCloudMessaging, which can't be had here: register gives a registration id
 * ("gcm-" + a random UUID) made once and kept in the app's SharedPreferences file "gms_stub"; getMessageType reads the
 * intent's "message_type" extra, "gcm" (a plain message) when missing. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS = "gms_stub";
    private static final String KEY_REGISTRATION_ID = "gcm_registration_id";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
            if (registrationId == null) {
                registrationId = "gcm-" + UUID.randomUUID().toString();
                prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
            }
            return registrationId;
        }
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
