/*
 * Holds the optional ids and type codes that link a notification to a facility record, and moves
 * them between Gson JSON and Android Parcels. Every field is nullable; the secondary constructors
 * fill a subset from an Event or an Assignment and leave the rest null. writeToParcel and
 * Creator.createFromParcel form one wire format: each nullable number is preceded by an int
 * presence flag, and strings are written directly. Both methods must list the fields in the same
 * order, because the Parcel carries no field names.
 */
package si.peldero.facility.notification

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import si.peldero.common.models.Assignment
import si.peldero.common.models.Event

data class Parameters(
    @field:SerializedName("id_facility")
    @field:Expose
    val facilityId: Int? = null,

    @field:SerializedName("id_space")
    @field:Expose
    val spaceId: Long? = null,

    @field:SerializedName("custom_space")
    @field:Expose
    val customSpace: String? = null,

    @field:SerializedName("id_cleanup")
    @field:Expose
    val cleanupId: Long? = null,

    @field:SerializedName("id_reservation")
    @field:Expose
    val reservationId: Long? = null,

    @field:SerializedName("id_assignment")
    @field:Expose
    val assignmentId: Long? = null,

    @field:SerializedName("id_lofo_report")
    @field:Expose
    val lostAndFoundId: Long? = null,

    @field:SerializedName("id_feedback")
    @field:Expose
    val feedbackId: Long? = null,

    @field:SerializedName("id_space_consumption")
    @field:Expose
    val spaceConsumptionId: Long? = null,

    @field:SerializedName("id_feedback_consumption")
    @field:Expose
    val feedbackConsumptionId: Long? = null,

    @field:SerializedName("id_questionnaire_answered")
    @field:Expose
    val questionnaireAnsweredId: Long? = null,

    @field:SerializedName("type")
    @field:Expose
    val assignmentType: String? = null,

    @field:SerializedName("id_feedback_type")
    @field:Expose
    val feedbackTypeId: Int? = null,

    @field:SerializedName("id_addon_type")
    @field:Expose
    val consumptionTypeId: Int? = null,

    @field:SerializedName("data_id")
    @field:Expose
    var dataId: String? = null
) :
    Parcelable {
    // Copies every record id from the event; type, consumption type and dataId come from the
    // caller. feedbackTypeId is filled from event.feedbackId converted to Int, so it is null
    // whenever the event has no feedback id.
    constructor(
        event: Event,
        assignmentType: String? = null,
        consumptionTypeId: Int? = null,
        dataId: String? = null
    ): this(
        event.facilityId.toInt(),
        event.spaceId,
        event.customSpace,
        event.cleanupId,
        event.reservationId,
        event.assignmentId,
        event.lostAndFoundId,
        event.feedbackId,
        event.spaceConsumptionId,
        event.feedbackConsumptionId,
        event.questionnaireAnsweredId,
        assignmentType,
        event.feedbackId?.toInt(),
        consumptionTypeId,
        dataId
    )

    // Sets only facility, space, custom space, the assignment's own id and its type; cleanup,
    // reservation, feedback, consumption and questionnaire fields stay null.
    constructor(assignment: Assignment, dataId: String? = null):
        this(
                assignment.id_facility.toInt(),
                assignment.id_space,
                assignment.custom_space,
                null,
                null,
                assignment.id,
                null,
                null,
                null,
                null,
                null,
                assignment.type,
                null,
                null,
            dataId
        )


    // Reads values back in exactly the order writeToParcel wrote them. Reading one field out of
    // turn would shift every later value into the wrong field.
    class Creator : Parcelable.Creator<Parameters> {
        // The flag is read first, and the value only when the flag is non-zero. For example, a
        // null spaceId was written as a single 0, so the next readInt is the cleanupId flag, not a
        // long.
        override fun createFromParcel(parcel: Parcel): Parameters {
            // Nullable values are prefixed with a presence flag, in the order written by writeToParcel
            return Parameters(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()
            )
        }

        // Entries start as null, as the Parcelable.Creator contract expects for typed arrays.
        override fun newArray(size: Int): Array<Parameters?> {
            return arrayOfNulls(size)
        }
    }

    // Android finds the creator through a static field named CREATOR; @JvmField exposes this
    // property as that field rather than behind a getter.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Parameters> = Creator()
    }

    // Zero because no file descriptors are written.
    override fun describeContents(): Int {
        return 0
    }

    // For each nullable Int or Long it writes 1 followed by the value, or a lone 0 when the value
    // is null. For example, facilityId = 7 writes 1 and then 7, while a null facilityId writes
    // only 0.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (facilityId != null) {
            parcel.writeInt(1)
            parcel.writeInt(facilityId)
        } else {
            parcel.writeInt(0)
        }
        if (spaceId != null) {
            parcel.writeInt(1)
            parcel.writeLong(spaceId)
        } else {
            parcel.writeInt(0)
        }
        // writeString accepts null itself, so strings need no separate presence flag.
        parcel.writeString(customSpace)

        if (cleanupId != null) {
            parcel.writeInt(1)
            parcel.writeLong(cleanupId)
        } else {
            parcel.writeInt(0)
        }
        if (reservationId != null) {
            parcel.writeInt(1)
            parcel.writeLong(reservationId)
        } else {
            parcel.writeInt(0)
        }
        if (assignmentId != null) {
            parcel.writeInt(1)
            parcel.writeLong(assignmentId)
        } else {
            parcel.writeInt(0)
        }
        if (lostAndFoundId != null) {
            parcel.writeInt(1)
            parcel.writeLong(lostAndFoundId)
        } else {
            parcel.writeInt(0)
        }
        if (feedbackId != null) {
            parcel.writeInt(1)
            parcel.writeLong(feedbackId)
        } else {
            parcel.writeInt(0)
        }
        if (spaceConsumptionId != null) {
            parcel.writeInt(1)
            parcel.writeLong(spaceConsumptionId)
        } else {
            parcel.writeInt(0)
        }
        if (feedbackConsumptionId != null) {
            parcel.writeInt(1)
            parcel.writeLong(feedbackConsumptionId)
        } else {
            parcel.writeInt(0)
        }
        if (questionnaireAnsweredId != null) {
            parcel.writeInt(1)
            parcel.writeLong(questionnaireAnsweredId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(assignmentType)
        if (feedbackTypeId != null) {
            parcel.writeInt(1)
            parcel.writeInt(feedbackTypeId)
        } else {
            parcel.writeInt(0)
        }
        if (consumptionTypeId != null) {
            parcel.writeInt(1)
            parcel.writeInt(consumptionTypeId)
        } else {
            parcel.writeInt(0)
        }
        // This is the last value written; createFromParcel reads it last as well.
        parcel.writeString(dataId)
    }
}
