// Stand-in for the Firebase SDK class com.google.firebase.analytics.FirebaseAnalytics, written for
// this project (Firebase is not available in this build). Nothing is sent anywhere: events and
// user properties are only kept in memory (the most recent ones).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static final int MAX_KEPT_EVENTS = 500;

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(@NonNull String name, @Nullable Bundle params) {
        if (events.size() >= MAX_KEPT_EVENTS) {
            events.remove(0);
        }
        events.add(params == null ? name : name + " " + params);
    }

    /** A null value removes the property, as in the SDK. */
    public synchronized void setUserProperty(@NonNull String name, @Nullable String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }
}
