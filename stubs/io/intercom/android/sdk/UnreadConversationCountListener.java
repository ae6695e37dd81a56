// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.UnreadConversationCountListener.
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
