package com.obvifen.app.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/** Reads true/false, 1/0 and their string forms ("true", "0", ...); writes a plain boolean. */
object LenientBooleanSerializer : KSerializer<Boolean> {
    override val descriptor = PrimitiveSerialDescriptor("LenientBoolean", PrimitiveKind.BOOLEAN)
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
    override fun deserialize(decoder: Decoder): Boolean =
        when (val c = (decoder as? JsonDecoder)?.decodeJsonElement()?.jsonPrimitive?.content ?: return decoder.decodeBoolean()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> throw SerializationException("Not a boolean: $c")
        }
}

@Serializable
data class TokenResponse(val token: String)

@Serializable
data class InstancesResponse(val items: List<Instance> = emptyList(), val total: Int = 0)

/** One page of a list endpoint. */
@Serializable
data class Paged<T>(val items: List<T> = emptyList(), val total: Int = 0)

@Serializable
data class IpAdd(val cidr: String, val label: String?)

@Serializable
data class OverrideRule(
    val id: Long,
    val domain: String,
    @SerialName("record_type") val recordType: String,
    val value: String,
)

@Serializable
data class WhitelistedIp(
    val id: Long,
    val cidr: String,
    val label: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
)

@Serializable
data class ServiceBundle(
    val code: String,
    @SerialName("display_name") val displayName: String,
    val services: List<String> = emptyList(),
    @SerialName("display_order") val displayOrder: Int = 0,
)

/** One point of the overview series. */
@Serializable
data class SeriesPoint(val ts: String = "", val queries: Long = 0, val blocked: Long = 0)
