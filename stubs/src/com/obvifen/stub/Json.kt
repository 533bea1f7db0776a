// The stand-in's JSON layer: kotlinx-serialization-json, turned into plain Map, List, String, Long, Double, Boolean and null.
package com.obvifen.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.Json as KJson

internal object Json {
    @JvmStatic fun parse(text: String): Any? = plain(KJson.parseToJsonElement(text))

    @JvmStatic fun write(v: Any?): String = element(v).toString()

    private fun plain(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValuesTo(LinkedHashMap()) { plain(it.value) }
        is JsonArray -> e.mapTo(ArrayList()) { plain(it) }
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.content.toDouble()
    }

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to element(it.value) })
        is Iterable<*> -> JsonArray(v.map(::element))
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
}
