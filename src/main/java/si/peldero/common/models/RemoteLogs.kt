/*
 * Holds one log entry: a Firestore timestamp, a type tag and detailed and short messages.
 */
package si.peldero.common.models

import com.google.firebase.Timestamp

class RemoteLogs(var timestamp: Timestamp,
                 var type: String,
                 var detailMessage: String,
                 var shortMessage: String
)
