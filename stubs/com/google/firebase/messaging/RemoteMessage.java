// Stand-in for the Firebase SDK class com.google.firebase.messaging.RemoteMessage, written for
// this project (Firebase is not available in this build): the key-value data of one message.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(@NonNull Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }
}
