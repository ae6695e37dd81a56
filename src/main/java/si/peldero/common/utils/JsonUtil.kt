/*
 * Provides Gson adapters that convert Uri, Timestamp and Date values to and from JSON. A null
 * value is written as JSON null. On reading, an unexpected JSON shape gives null rather than an
 * error. Timestamps are written as seconds/nanoseconds objects but can also be read from strings
 * in FormatUtils.API_FORMAT. Dates round-trip as strings in FormatUtils.CALENDAR_FORMAT.
 */
package si.peldero.common.utils

import android.net.Uri

import com.google.firebase.Timestamp
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.Date

object JsonUtil {
    /**
     * JSON serializer to serialize  [Uri]
     */
    class UriSerializer : JsonSerializer<Uri> {
        override fun serialize(uri: Uri?, type: Type, context: JsonSerializationContext): JsonElement {
            return uri?.let { JsonPrimitive(it.toString()) } ?: JsonNull.INSTANCE
        }
    }

    /**
     * JSON deserializer to deserialize  [Uri]
     */
    class UriDeserializer : JsonDeserializer<Uri?> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): Uri? {
            // Numbers, objects and arrays give null instead of throwing, so a malformed field
            // leaves the property unset.
            return if (json !is JsonPrimitive || !json.isString) {
                null
            } else Uri.parse(json.asString)
        }
    }

    /**
     * JSON serializer to serialize [Timestamp]
     */
    class TimestampSerializer : JsonSerializer<Timestamp> {
        override fun serialize(timestamp: Timestamp?, typeOfT: Type, context: JsonSerializationContext): JsonElement {
            return timestamp?.let {
                // Writes the two exact fields that TimestampDeserializer checks for, so a written
                // value reads back unchanged.
                JsonObject().also {
                    it.add("seconds", JsonPrimitive(timestamp.seconds))
                    it.add("nanoseconds", JsonPrimitive(timestamp.nanoseconds))
                }
            } ?: JsonNull.INSTANCE
        }
    }

    /**
     * JSON deserializer to deserialize [Timestamp]
     */
    class TimestampDeserializer : JsonDeserializer<Timestamp?> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): Timestamp? {
            if (json is JsonObject) {
                // An object that lacks either key is read as the current time, not as null.
                return if (json.has("seconds") && json.has("nanoseconds")) {
                    Timestamp(
                        json.get("seconds").asLong,
                        json.get("nanoseconds").asInt
                    )
                } else Timestamp.now()
            }

            // String input must match API_FORMAT, which has no milliseconds. A mismatch lets the
            // ParseException from FormatUtils.parseDate escape the deserializer.
            if (json is JsonPrimitive && json.isString) {
                return Timestamp(FormatUtils.parseDate(FormatUtils.API_FORMAT, json.asString))
            }

            return null
        }
    }

    /**
     * JSON serializer to serialize [Date]
     */
    class DateSerializer : JsonSerializer<Date> {
        override fun serialize(date: Date?, typeOfT: Type, context: JsonSerializationContext): JsonElement {
            return date?.let {
                // Dates are written with milliseconds, unlike Timestamp strings, so a Date string
                // is not valid Timestamp input.
                JsonPrimitive(FormatUtils.formatDate(FormatUtils.CALENDAR_FORMAT, date))
            } ?: JsonNull.INSTANCE
        }
    }

    /**
     * JSON deserializer to deserialize [Date]
     */
    class DateDeserializer : JsonDeserializer<Date?> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): Date? {
            if (json is JsonPrimitive && json.isString) {
                return FormatUtils.parseDate(FormatUtils.CALENDAR_FORMAT, json.asString)
            }

            return null
        }
    }
}
