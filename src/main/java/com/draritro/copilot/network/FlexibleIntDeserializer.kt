/*
 * Turns a JSON value into an Int for Gson, accepting numbers, numeric strings or a fixed set of
 * case-insensitive words. A JSON null, a non-primitive or an unknown word yields 0.
 */
package com.draritro.copilot.network

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

import java.lang.reflect.Type
import java.util.Locale

class FlexibleIntDeserializer : JsonDeserializer<Int> {
    /**
     * Declared as returning Int? yet every path returns a non-null value.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Int? {
        // Missing or JSON null reads as 0 instead of failing.
        if (json == null || json.isJsonNull) return 0
        if (json.isJsonPrimitive) {
            val primitive: JsonPrimitive = json.asJsonPrimitive
            if (primitive.isNumber) {
                // Fractional numbers are truncated, so 2.7 becomes 2.
                return primitive.asInt
            }
            if (primitive.isString) {
                val textRaw = primitive.asString.trim()
                // " 3 " is trimmed and parsed to 3 before any word lookup.
                textRaw.toIntOrNull()?.let { return it }

                // Normaliza texto (minúsculas) e converte nomes de enum em códigos numéricos
                val text = textRaw.lowercase(Locale.US)
                // Several words share a code; "Neutral" lowercases to neutral and gives 4.
                return when (text) {
                      "warning", "neutral", "dangerous" -> 4
                      "notrecommended", "bad" -> 5
                      "blocked", "blockedlocation" -> 6
                      "excellent", "highlyrecommended" -> 1
                      "good", "recommended", "preferred" -> 2
                      "acceptable" -> 3
                      "blockedrestaurant" -> 7
                      "normal" -> 1
                    else -> 0
                }
            }
        }
        // Booleans, arrays and objects also end here as 0.
        return 0
    }
}
