// Stand-in for the Firebase SDK class com.google.firebase.firestore.FirebaseFirestoreSettings,
// written for this project (Firebase is not available in this build). The values are kept and
// returned; the in-memory store does not use them.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public final class FirebaseFirestoreSettings {

    static final String DEFAULT_HOST = "firestore.googleapis.com";

    public static final class Builder {
        private String host = DEFAULT_HOST;
        private boolean sslEnabled = true;
        private boolean persistenceEnabled = true;

        public Builder() {
        }

        @NonNull
        public Builder setHost(@NonNull String host) {
            this.host = host;
            return this;
        }

        @NonNull
        public Builder setSslEnabled(boolean sslEnabled) {
            this.sslEnabled = sslEnabled;
            return this;
        }

        @NonNull
        public Builder setPersistenceEnabled(boolean persistenceEnabled) {
            this.persistenceEnabled = persistenceEnabled;
            return this;
        }

        @NonNull
        public FirebaseFirestoreSettings build() {
            // build() here accepts sslEnabled false together with the default host, unlike the
            // SDK, which throws IllegalStateException for that combination.
            return new FirebaseFirestoreSettings(this);
        }
    }

    private final String host;
    private final boolean sslEnabled;
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        host = builder.host;
        sslEnabled = builder.sslEnabled;
        persistenceEnabled = builder.persistenceEnabled;
    }

    @NonNull
    public String getHost() {
        return host;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }
}
