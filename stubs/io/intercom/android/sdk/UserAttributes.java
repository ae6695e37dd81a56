// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.UserAttributes: the builder members the app calls.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> attributes;
    private final Map<String, Object> customAttributes;
    private final Company company;

    private UserAttributes(Builder builder) {
        this.attributes = Collections.unmodifiableMap(new HashMap<>(builder.attributes));
        this.customAttributes = Collections.unmodifiableMap(new HashMap<>(builder.customAttributes));
        this.company = builder.company;
    }

    public Map<String, Object> getAttributes() { return attributes; }

    public Map<String, Object> getCustomAttributes() { return customAttributes; }

    public Company getCompany() { return company; }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();
        private final Map<String, Object> customAttributes = new HashMap<>();
        private Company company;

        public Builder withUserId(String userId) { attributes.put("user_id", userId); return this; }

        public Builder withName(String name) { attributes.put("name", name); return this; }

        public Builder withLanguageOverride(String language) { attributes.put("language_override", language); return this; }

        public Builder withSignedUpAt(Date signedUpAt) { attributes.put("signed_up_at", signedUpAt == null ? null : signedUpAt.getTime() / 1000); return this; }

        public Builder withCompany(Company company) { this.company = company; return this; }

        /**
         * Any value is kept as given, whereas the SDK takes only strings, numbers, booleans, dates
         * and null as custom attribute values.
         */
        public Builder withCustomAttribute(String key, Object value) { customAttributes.put(key, value); return this; }

        public UserAttributes build() { return new UserAttributes(this); }
    }
}
