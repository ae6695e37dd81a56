/*
 * Holds one item of a questionnaire response set, stored in Firestore under snake_case keys and
 * passed between Android components as a Parcelable. An item can come from a Firestore map, from a
 * Parcel, or from the no-argument constructor that the all-default primary constructor provides
 * for Firestore's reflective mapping. writeToParcel and the Parcel constructor must keep the same
 * field order. The derived icon properties are left out of Firestore and turn forScoring,
 * satisfactory and value into drawable and colour resources for display.
 */
package si.peldero.common.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import si.peldero.common.R

data class QuestionnaireResponseSetItem(
    @get:PropertyName(FIELD_ID) @set:PropertyName(FIELD_ID)
    var id: Long = -1,

    @get:PropertyName(FIELD_VALUE) @set:PropertyName(FIELD_VALUE)
    var value: String = DEFAULT_VALUE,

    @get:PropertyName(FIELD_TITLE) @set:PropertyName(FIELD_TITLE)
    var title: String? = null,

    @get:PropertyName(FIELD_LONG_TITLE) @set:PropertyName(FIELD_LONG_TITLE)
    var longTitle: String? = null,

    @get:PropertyName(FIELD_FOR_SCORING) @set:PropertyName(FIELD_FOR_SCORING)
    var forScoring: Boolean = DEFAULT_FOR_SCORING,

    @get:PropertyName(FIELD_FOR_SCORING_ADJUSTED) @set:PropertyName(FIELD_FOR_SCORING_ADJUSTED)
    var forScoringAdjusted: Boolean = DEFAULT_FOR_SCORING_ADJUSTED,

    @get:PropertyName(FIELD_SATISFACTORY) @set:PropertyName(FIELD_SATISFACTORY)
    var satisfactory: Boolean = DEFAULT_SATISFACTORY,

    @get:PropertyName(FIELD_SATISFACTORY_ADJUSTED) @set:PropertyName(FIELD_SATISFACTORY_ADJUSTED)
    var satisfactoryAdjusted: Boolean = DEFAULT_SATISFACTORY_ADJUSTED
) : Parcelable {

    /**
     * id, value and the four flags use hard casts, so a missing key or another type (for example
     * an Int id instead of a Long) throws; the two titles fall back to null.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(map: Map<String, Any?>) : this(
        map[FIELD_ID] as Long,
        map[FIELD_VALUE] as String,
        map[FIELD_TITLE] as? String,
        map[FIELD_LONG_TITLE] as? String,
        map[FIELD_FOR_SCORING] as Boolean,
        map[FIELD_FOR_SCORING_ADJUSTED] as Boolean,
        map[FIELD_SATISFACTORY] as Boolean,
        map[FIELD_SATISFACTORY_ADJUSTED] as Boolean,
    )

    /**
     * Named CREATOR so that Android finds the static creator field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<QuestionnaireResponseSetItem> {
        override fun createFromParcel(parcel: Parcel): QuestionnaireResponseSetItem =
            QuestionnaireResponseSetItem(parcel)

        override fun newArray(size: Int): Array<QuestionnaireResponseSetItem?> =
            arrayOfNulls(size)

        const val FIELD_ID = "id"
        const val FIELD_VALUE = "value"
        const val FIELD_TITLE = "title"
        const val FIELD_LONG_TITLE = "long_title"
        const val FIELD_FOR_SCORING = "is_for_scoring"
        const val FIELD_FOR_SCORING_ADJUSTED = "is_for_scoring_adjusted"
        const val FIELD_SATISFACTORY = "is_satisfactory"
        const val FIELD_SATISFACTORY_ADJUSTED = "is_satisfactory_adjusted"

        const val DEFAULT_VALUE = ""
        const val DEFAULT_FOR_SCORING = false
        const val DEFAULT_FOR_SCORING_ADJUSTED = false
        const val DEFAULT_SATISFACTORY = false
        const val DEFAULT_SATISFACTORY_ADJUSTED = false
    }

    // Custom Parcelable implementation
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString() ?: DEFAULT_VALUE,
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(value)
        parcel.writeString(title)
        parcel.writeString(longTitle)
        parcel.writeByte(if (forScoring) 1 else 0)
        parcel.writeByte(if (forScoringAdjusted) 1 else 0)
        parcel.writeByte(if (satisfactory) 1 else 0)
        parcel.writeByte(if (satisfactoryAdjusted) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Excluded so Firestore neither stores nor expects this derived value; the adjusted flags are
     * not consulted here.
     */
    @get:Exclude
    val iconResId: Int
        get() {
            return run {
                if (forScoring) {
                    if (satisfactory) {
                        R.drawable.ic_confirm
                    } else {
                        R.drawable.ic_cancel
                    }
                } else {
                    // For non-scoring items a non-negative integer value gives a minus icon, while
                    // anything else gives a slash: "3" gives ic_minus, and "-2", "abc" or "" give
                    // ic_slash.
                    when (value.toIntOrNull()) {
                        in 0..Int.MAX_VALUE -> R.drawable.ic_minus
                        else -> R.drawable.ic_slash
                    }
                }
            }
        }

    @get:Exclude
    val iconTintRes: Int
        get() {
            return R.color.white
        }

    /**
     * Follows the same scoring branches as iconResId: teal green if satisfactory, red if not, and
     * silver for any non-scoring item.
     */
    @get:Exclude
    val iconBgTintRes: Int
        get() {
            return run {
                if (forScoring) {
                    if (satisfactory) {
                        R.color.teal_green
                    } else {
                        R.color.red
                    }
                } else {
                    R.color.silver_solid
                }
            }
        }

    /**
     * Each severity pairs a numeric id from 1 to 4 with a display string resource.
     */
    enum class Severity(
        val id: Int,
        @param:StringRes val titleResId: Int,
    ) {
        A(1, R.string.severity_a),
        B(2, R.string.severity_b),
        C(3, R.string.severity_c),
        D(4, R.string.severity_d)
    }
}
