// Stand-in for the Firebase SDK class com.google.firebase.crashlytics.FirebaseCrashlytics,
// written for this project (Firebase is not available in this build). Nothing is reported:
// custom keys, log lines and recorded exceptions are only kept in memory (the most recent ones).
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final int MAX_KEPT_ENTRIES = 200;

    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<String> logLines = new ArrayList<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static synchronized FirebaseCrashlytics getInstance() {
        // Created on first use with no FirebaseApp needed; the SDK's getInstance throws when the
        // default app is not initialized.
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void recordException(@NonNull Throwable throwable) {
        keep(recordedExceptions, throwable);
    }

    public synchronized void log(@NonNull String message) {
        keep(logLines, message);
    }

    public synchronized void setCustomKey(@NonNull String key, @NonNull String value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(@NonNull String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public void setCustomKey(@NonNull String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public void setCustomKey(@NonNull String key, long value) {
        setCustomKey(key, Long.toString(value));
    }

    public void setCustomKey(@NonNull String key, float value) {
        setCustomKey(key, Float.toString(value));
    }

    public void setCustomKey(@NonNull String key, double value) {
        setCustomKey(key, Double.toString(value));
    }

    private static <T> void keep(List<T> list, T entry) {
        // At 200 entries the oldest is dropped first; custom keys have no cap.
        if (list.size() >= MAX_KEPT_ENTRIES) {
            list.remove(0);
        }
        list.add(entry);
    }
}
