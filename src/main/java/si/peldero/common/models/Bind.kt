/*
 * Models a polymorphic bind record that Gson reads and writes as a JSON object with a "type"
 * discriminator and two arrays, "ids_bind" and "fire_bind". Questionnaire fills both arrays with
 * pairs of question and answered-questionnaire ids. Assignment and LostAndFound inherit Base,
 * whose arrays hold numbers and strings. Deserializer picks the subclass from the type string and
 * parses the arrays to match, and Serializer writes the same three keys back, so an instance
 * survives a round trip.
 */
package si.peldero.common.models

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

sealed class Bind {
    /**
     * Each subclass sets this to its companion TYPE constant, and Deserializer switches on that
     * string to choose the subclass.
     */
    @get:SerializedName("type")
    abstract val type: String

    /**
     * Shared shape for binds whose ids are flat lists, with numbers under ids_bind and strings
     * under fire_bind. Serializer handles every Base subclass in one branch.
     */
    abstract class Base(
        @SerializedName("ids_bind")
        var bindIds: List<Long>,
        @SerializedName("fire_bind")
        var bindFirestoreIds: List<String>
    ) : Bind()

    /**
     * Unlike the Base subclasses, both arrays here hold Data objects instead of plain ids, so
     * parsing and writing each need their own branch.
     */
    data class Questionnaire(
        @SerializedName("ids_bind")
        var bindIds: List<Data> = emptyList(),
        @SerializedName("fire_bind")
        var bindFirestoreIds: List<Data> = emptyList()
    ) : Bind() {
        companion object {
            const val TYPE = "question_answered"
        }

        override val type: String = TYPE

        /**
         * One entry in either array, written as an object with the string fields id_question and
         * id_questionnaire_answered.
         */
        data class Data(
            @SerializedName("id_question")
            var questionId: String,
            @SerializedName("id_questionnaire_answered")
            var questionnaireAnsweredId: String
        )
    }

    class Assignment(
        bindIds: List<Long> = emptyList(),
        bindFirestoreIds: List<String> = emptyList()
    ) : Base(
        bindIds,
        bindFirestoreIds
    ) {
        companion object {
            const val TYPE = "assignment"
        }

        override val type: String = TYPE
    }

    class LostAndFound(
        bindIds: List<Long> = emptyList(),
        bindFirestoreIds: List<String> = emptyList()
    ) : Base(
        bindIds,
        bindFirestoreIds
    ) {
        companion object {
            const val TYPE = "lostfound"
        }

        override val type: String = TYPE
    }

    /**
     * Returns null for input that is not an object and for an unknown type string. All three keys
     * must be present: get returns null for a missing key, and the chained asString or asJsonArray
     * call then throws.
     */
    internal class Deserializer : JsonDeserializer<Bind?> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): Bind? {

            if (json is JsonObject) {
                // Example: {"type":"assignment","ids_bind":[3,4],"fire_bind":["a"]} yields an
                // Assignment with bindIds [3, 4] and bindFirestoreIds ["a"].
                val type = json.get("type").asString
                val bindIds = json.get("ids_bind").asJsonArray
                val bindFirestoreIds = json.get("fire_bind").asJsonArray
                return when (type) {
                    Questionnaire.TYPE -> {
                        // Every element must be an object holding both fields, or asJsonObject
                        // throws.
                        val bindIdsList = bindIds.map {
                            Questionnaire.Data(
                                it.asJsonObject["id_question"].asString,
                                it.asJsonObject["id_questionnaire_answered"].asString
                            )
                        }
                        val bindFirestoreIdsList = bindFirestoreIds.map {
                            Questionnaire.Data(
                                it.asJsonObject["id_question"].asString,
                                it.asJsonObject["id_questionnaire_answered"].asString
                            )
                        }
                        Questionnaire(bindIdsList, bindFirestoreIdsList)
                    }
                    Assignment.TYPE -> {
                        val bindIdsList = bindIds.map {
                            // Gson's asLong also parses a numeric string such as "7", but throws
                            // for an object or a non-numeric string.
                            it.asLong
                        }
                        val bindFirestoreIdsList = bindFirestoreIds.map {
                            it.asString
                        }
                        Assignment(bindIdsList, bindFirestoreIdsList)
                    }
                    LostAndFound.TYPE -> {
                        val bindIdsList = bindIds.map {
                            it.asLong
                        }
                        val bindFirestoreIdsList = bindFirestoreIds.map {
                            it.asString
                        }
                        LostAndFound(bindIdsList, bindFirestoreIdsList)
                    }
                    else -> null
                }
            }

            // Reached only when json is not a JsonObject, such as JsonNull or an array.
            return null
        }
    }

    /**
     * A null Bind becomes JsonNull. Any other instance always gets all three keys, with empty
     * arrays when its lists are empty.
     */
    internal class Serializer : JsonSerializer<Bind?> {
        override fun serialize(
            src: Bind?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement {

            return src?.run {
                JsonObject().apply {
                    add("type", JsonPrimitive(type))
                    val bindIdsArray = JsonArray()
                    val bindFirestoreIdsArray = JsonArray()

                    // this@run is the Bind here, because apply rebinds this to the JsonObject
                    // being built.
                    when (this@run) {
                        is Questionnaire -> {
                            bindFirestoreIds.forEach {
                                val bindIdsObject = JsonObject()
                                bindIdsObject.add("id_question", JsonPrimitive(it.questionId))
                                bindIdsObject.add("id_questionnaire_answered", JsonPrimitive(it.questionnaireAnsweredId))
                                bindFirestoreIdsArray.add(bindIdsObject)
                            }
                            bindIds.forEach {
                                val bindIdsObject = JsonObject()
                                bindIdsObject.add("id_question", JsonPrimitive(it.questionId))
                                bindIdsObject.add("id_questionnaire_answered", JsonPrimitive(it.questionnaireAnsweredId))
                                bindIdsArray.add(bindIdsObject)
                            }
                        }
                        is Base -> {
                            // JsonArray.add wraps each Long or String as a primitive, which is the
                            // inverse of the asLong and asString calls in Deserializer.
                            bindFirestoreIds.forEach {
                                bindFirestoreIdsArray.add(it)
                            }
                            bindIds.forEach {
                                bindIdsArray.add(it)
                            }
                        }
                    }
                    add("ids_bind", bindIdsArray)
                    add("fire_bind", bindFirestoreIdsArray)
                }
            } ?: JsonNull.INSTANCE
        }
    }

    companion object
}
