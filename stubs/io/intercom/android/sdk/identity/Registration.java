// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.identity.Registration.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    private String userId;
    private UserAttributes attributes;

    public static Registration create() { return new Registration(); }

    public Registration withUserId(String userId) { this.userId = userId; return this; }

    public Registration withUserAttributes(UserAttributes attributes) { this.attributes = attributes; return this; }

    public String getUserId() { return userId; }

    public UserAttributes getAttributes() { return attributes; }
}
