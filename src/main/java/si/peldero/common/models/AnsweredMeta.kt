/*
 * Holds one answer to a questionnaire meta under field names shared by Gson, by Firestore and by
 * the map constructor, with inputType and calendar kept out of Firestore. The string value is what
 * gets stored and compared: initLocalFields parses it into calendar using the storage format that
 * inputType picks, and setCalendar and transformCalendarToValue format calendar back into it.
 * displayText formats calendar again, in a separate display format. An answer built from a map
 * keeps the default input type and no calendar until initLocalFields is called with its meta.
 */
package si.peldero.common.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import si.peldero.common.models.common.DataChanges
import si.peldero.common.models.common.KeyInputType
import si.peldero.common.utils.FormatUtils

/**
 * The value given to one meta field of an answered questionnaire, stored as a string. Date and time
 * metas keep the picked moment in [calendar] (local only) and write it to value with
 * transformCalendarToValue: DATE as yyyy-MM-dd, TIME as HH:mm, DATETIME as yyyy-MM-dd'T'HH:mm:ssZ.
 */
data class AnsweredMeta(
    @Expose
    @SerializedName(FIELD_META)
    @get:PropertyName(FIELD_META)
    @set:PropertyName(FIELD_META)
    var metaId: Long = -1L,
    @Expose
    @SerializedName(FIELD_QUESTIONNAIRE_ANSWERED)
    @get:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED)
    @set:PropertyName(FIELD_QUESTIONNAIRE_ANSWERED)
    var questionnaireAnsweredId: Long = -1L,
    @Expose
    @SerializedName(FIELD_VALUE)
    @get:PropertyName(FIELD_VALUE)
    @set:PropertyName(FIELD_VALUE)
    var value: String = DEFAULT_VALUE,
    /**
     * Local only, taken from the meta in initLocalFields
     */
    @get:Exclude
    @set:Exclude
    var inputType: KeyInputType = Meta.DEFAULT_INPUT_TYPE,
    /**
     * Local only, the picked date and time of date and time metas
     */
    @get:Exclude
    @set:Exclude
    var calendar: Calendar? = null
) : ChangedModel<AnsweredMeta> {

    /**
     * Builds from a Firestore map; the meta id is required, a missing value reads as empty.
     */
    constructor(map: Map<String, Any?>) : this(
        metaId = map[FIELD_META] as Long,
        questionnaireAnsweredId = map[FIELD_QUESTIONNAIRE_ANSWERED] as? Long ?: -1L,
        value = map[FIELD_VALUE] as? String ?: DEFAULT_VALUE
    )

    /**
     * A new answer to meta, starting from the meta's default value.
     */
    constructor(questionnaireAnsweredId: Long, meta: Meta) : this(
        metaId = meta.id,
        questionnaireAnsweredId = questionnaireAnsweredId,
        value = meta.defaultValue ?: DEFAULT_VALUE
    ) {
        // Runs after the primary constructor has set value from the meta's default, so a date-like
        // default is parsed into calendar at once.
        initLocalFields(meta)
    }

    /**
     * Sets the input type from the meta and reads calendar back from value. A value that does not
     * parse leaves calendar null.
     */
    fun initLocalFields(meta: Meta) {
        // Must come before the parse below, because getCalendarFormat picks the format from
        // inputType.
        inputType = meta.getInputType_2()
        // A blank value or a non-date input type gives null without parsing; e.g. a TIME answer
        // with value "14:30" is parsed with TIME_FORMAT into a calendar set to that time.
        calendar = getCalendarFormat()?.takeIf { value.isNotBlank() }?.let { format ->
            try {
                // Calendar.getInstance returns a new object, so no two answers share a calendar.
                Calendar.getInstance().apply { time = FormatUtils.parseDate(format, value) }
            } catch (e: Exception) {
                // The parse error is swallowed, so displayText later shows the raw value.
                null
            }
        }
    }

    /**
     * Stores the picked moment and writes it to value.
     */
    @JvmName("applyCalendar")
    fun setCalendar(calendar: Calendar) {
        // The caller's object is kept, not cloned, so changing it afterwards changes this calendar
        // without touching value until transformCalendarToValue runs again.
        this.calendar = calendar
        // For a meta that is not DATE, TIME or DATETIME, value stays unchanged while calendar
        // still holds the moment.
        transformCalendarToValue()
    }

    /**
     * Writes calendar to value for date and time metas. Other metas, or no calendar, leave value as
     * it is.
     */
    fun transformCalendarToValue() {
        // With no calendar there is nothing to write, so value keeps the text it had.
        val calendar = calendar ?: return
        val format = getCalendarFormat() ?: return
        // Uses the storage format, not the display one; e.g. a TIME answer picked at 9:05 stores
        // "09:05".
        value = FormatUtils.formatDate(format, calendar)
    }

    /**
     * The value as shown in the list: date and time metas in the display format, others as stored.
     */
    @get:Exclude
    val displayText: String
        get() {
            // Without a calendar the stored text is shown as it is, which covers non-date metas
            // and date values that did not parse.
            val calendar = calendar ?: return value
            return when (inputType) {
                KeyInputType.DATE -> FormatUtils.formatDate(FormatUtils.DATE_FORMAT_FULL, calendar)
                // TIME uses TIME_FORMAT for storage and display alike, so a TIME answer shows
                // exactly the text it stores.
                KeyInputType.TIME -> FormatUtils.formatDate(FormatUtils.TIME_FORMAT, calendar)
                KeyInputType.DATETIME -> FormatUtils.formatDate(FormatUtils.DATE_TIME_FORMAT_FULL, calendar)
                else -> value
            }
        }

    /**
     * Null means the input type is not date-like; initLocalFields and transformCalendarToValue
     * both stop there without parsing or formatting.
     */
    private fun getCalendarFormat(): String? = when (inputType) {
        KeyInputType.DATE -> FormatUtils.BASE_FORMAT
        KeyInputType.TIME -> FormatUtils.TIME_FORMAT
        KeyInputType.DATETIME -> FormatUtils.API_FORMAT
        else -> null
    }

    // The calendar is cloned, so editing the copy's moment leaves this one unchanged.
    override fun copyDataModel(): AnsweredMeta = copy(calendar = calendar?.clone() as? Calendar)

    // Local fields are not compared.
    override fun dataChanges(other: AnsweredMeta?): DataChanges {
        // Starts with no flags and adds one bit per differing field; a null other flags all three,
        // as for an answer never stored before.
        val changes = DataChanges()
        if (other == null || metaId != other.metaId) changes.withChange(CHANGE_META)
        if (other == null || questionnaireAnsweredId != other.questionnaireAnsweredId) changes.withChange(CHANGE_QUESTIONNAIRE_ANSWERED)
        // calendar is compared only through value, so a newly picked moment counts as a change
        // once it has been written to value.
        if (other == null || value != other.value) changes.withChange(CHANGE_VALUE)
        return changes
    }

    companion object {
        const val DEFAULT_VALUE = ""

        /**
         * Gson, Firestore and the map constructor all use these names, so a rename reaches all
         * three.
         */
        const val FIELD_META = "id_meta"
        const val FIELD_QUESTIONNAIRE_ANSWERED = "id_questionnaire_answered"
        const val FIELD_VALUE = "value"

        /**
         * One bit per field (1, 2 and 4), so the flags from dataChanges combine and can be tested
         * one by one.
         */
        val CHANGE_META = DataChanges(1L)
        val CHANGE_QUESTIONNAIRE_ANSWERED = DataChanges(1L shl 1)
        val CHANGE_VALUE = DataChanges(1L shl 2)
    }
}
