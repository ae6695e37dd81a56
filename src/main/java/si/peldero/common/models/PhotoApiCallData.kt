/*
 * Holds the state of one photo upload call as a Gson-serializable record. It carries the file
 * URIs, the ids the photos belong to, and bookkeeping about sending: the attempt count, a waiting
 * flag, the attempt time and a resend flag.
 */
package si.peldero.common.models

import com.google.gson.annotations.SerializedName
import java.util.Date

class PhotoApiCallData {

    @SerializedName("attempts")
    var attempts: Int = 0

    @SerializedName("isCurrentlyWaitingToBeSent")
    var isCurrentlyWaitingToBeSent: Boolean = false

    @SerializedName("userAgent")
    var userAgent: String = ""

    @SerializedName("filesUris")
    var filesUris: List<String> = listOf()

    /**
     * Id fields default to -1 rather than null, so an unset id can only be recognised by that
     * value.
     */
    @SerializedName("assignmentId")
    var assignmentId: Long = -1

    @SerializedName("lofoId")
    var lofoId: Long = -1

    @SerializedName("questionnaireAnsweredId")
    var questionnaireAnsweredId: Long = -1

    @SerializedName("questionId")
    var questionId: Long = -1

    @SerializedName("documentRefId")
    var documentRefId: String = ""

    /**
     * The JSON key differs from the property name: Gson reads and writes this flag as
     * isNewAssignment, so stored JSON must use that key.
     */
    @SerializedName("isNewAssignment")
    var isNewDocument: Boolean = true

    /**
     * Defaults to the moment the object is constructed, so a record built without a time still
     * carries one.
     */
    @SerializedName("attemptTime")
    var attemptTime: Date = Date()

    @SerializedName("resendCall")
    var resendCall: Boolean = true
}
