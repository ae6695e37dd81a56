// Stand-in for the Intercom Android SDK (io.intercom.android.sdk.Intercom): only the members the app calls.
// Keeps the registered user, the unread-count listeners and whether the messenger was opened in memory.
package io.intercom.android.sdk;

import android.app.Application;
import io.intercom.android.sdk.identity.Registration;
import java.util.ArrayList;
import java.util.List;

public class Intercom {
    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private Registration registration;
    private boolean messengerOpen;
    /**
     * It is only ever set to zero here, so listeners always get 0, whereas the SDK reports the
     * user's actual unread conversations.
     */
    private int unreadCount;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    public synchronized void logout() {
        registration = null;
        messengerOpen = false;
        unreadCount = 0;
    }

    /** The stand-in's messenger: marks it open for the registered user (no UI). */
    public synchronized void displayMessenger() {
        messengerOpen = registration != null;
        if (messengerOpen) {
            unreadCount = 0;
            for (UnreadConversationCountListener listener : new ArrayList<>(listeners)) listener.onCountUpdate(unreadCount);
        }
    }

    /** Stand-in only: whether displayMessenger() opened the messenger. */
    public synchronized boolean isMessengerOpen() {
        return messengerOpen;
    }

    public synchronized void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }
}
