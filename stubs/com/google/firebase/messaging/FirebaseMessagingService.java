// Stand-in for the Firebase SDK class com.google.firebase.messaging.FirebaseMessagingService,
// written for this project (Firebase is not available in this build). A plain Service: an intent
// whose extras hold a message's data (as FCM delivers them) is handed to onMessageReceived, and
// FirebaseMessaging's token is passed to onNewToken when the service is created.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // The token goes to onNewToken every time the service is created, whereas the SDK calls
        // onNewToken only when a new token is generated.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::onNewToken);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            Map<String, String> data = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) data.put(key, value.toString());
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }
}
