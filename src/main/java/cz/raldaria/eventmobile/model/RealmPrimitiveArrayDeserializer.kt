/*
 * Gson deserializer that turns any JSON value into a String. A primitive gives its own text, so a
 * number 5 becomes "5". An array is joined with commas, and an object or a JSON null gives its
 * JSON text.
 */
package cz.raldaria.eventmobile.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

/**
 * Reads any JSON value into a String field: primitives as their text, arrays as their items
 * joined by commas, objects as their JSON.
 */
class RealmPrimitiveArrayDeserializer : JsonDeserializer<String> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): String =
        when {
            json.isJsonPrimitive -> json.asString
            // Nested values stay as JSON: ["a", 1, [2]] becomes a,1,[2].
            json.isJsonArray -> json.asJsonArray.joinToString(",") { if (it.isJsonPrimitive) it.asString else it.toString() }
            else -> json.toString()
        }
}
