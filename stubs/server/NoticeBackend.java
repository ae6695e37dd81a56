// Stands in for the realm backend's step on a new notice, written for this project (the real backend
// can't be had): a billboard_msg document written with sync_flag 3 (the app's new notice) becomes the
// board's event realms/<realm>/events/<next id> (notification_type "billboard_msg", the message in each
// of the realm's languages, the recipients, visible to them and the sender) and the notice is marked
// synced (sync_flag 0). The Firestore stand-in (MemoryStore.commit) hands it every document it stores.
package server;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NoticeBackend {

    private NoticeBackend() {
    }

    /** Document path -> its stored fields (null: deleted). */
    public static synchronized void written(Map<String, Map<String, Object>> documents) {
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String[] path = entry.getKey().split("/");
            Map<String, Object> notice = entry.getValue();
            if (path.length == 4 && path[0].equals("realms") && path[2].equals("billboard_msg") && notice != null
                    && notice.get("sync_flag") instanceof Number && ((Number) notice.get("sync_flag")).intValue() == 3) {
                publish(FirebaseFirestore.getInstance().collection("realms").document(path[1]), path[3], notice);
            }
        }
    }

    private static void publish(DocumentReference realm, String noticeId, Map<String, Object> notice) {
        long id = 0;
        for (DocumentSnapshot event : realm.collection("events").get().getResult().getDocuments()) {
            if (event.get("id") instanceof Number) {
                id = Math.max(id, ((Number) event.get("id")).longValue());
            }
        }
        Map<String, Object> messages = new LinkedHashMap<>();
        for (DocumentSnapshot language : realm.collection("languages").get().getResult().getDocuments()) {
            messages.put(language.getId(), notice.get("message"));
        }
        Map<String, Object> recipients = new LinkedHashMap<>();
        List<Object> visible = new ArrayList<>();
        for (Object user : (List<?>) notice.get("recipients")) {
            recipients.put(String.valueOf(user), Collections.singletonMap("id", String.valueOf(user)));
            visible.add(user);
        }
        if (!visible.contains(notice.get("id_created_by"))) {
            visible.add(notice.get("id_created_by"));
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", id + 1);
        event.put("id_facility", notice.get("id_facility"));
        event.put("notification_type", "billboard_msg");
        event.put("lang_messages", messages);
        event.put("recipients", recipients);
        event.put("visible_to_user", visible);
        event.put("created", notice.get("created"));
        event.put("id_created_by", notice.get("id_created_by"));
        event.put("sync_flag", 0L);
        realm.collection("events").document(String.valueOf(id + 1)).set(event);
        realm.collection("billboard_msg").document(noticeId).update("sync_flag", 0L);
    }
}
