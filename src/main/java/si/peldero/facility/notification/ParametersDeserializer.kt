/*
 * Deserializes Parameters whether the JSON holds an object or a string containing JSON text, so
 * payloads that send the parameters as an escaped string still parse.
 */
package si.peldero.facility.notification

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

class ParametersDeserializer : JsonDeserializer<Parameters> {
    private val gson:Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Parameters {
        // A string primitive is parsed a second time as JSON text. For example,
        // "{\"id_facility\":3}" yields the same result as {"id_facility":3}.
        return if(json is JsonPrimitive && json.isString) gson.fromJson(json.asString, typeOfT)
        else gson.fromJson(json, typeOfT)
    }
}
