package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// partial update for an instance. every field is nullable and is left
// out of the json when it's null (unless the encoder is set to encode
// defaults), so only the fields the caller actually sets get sent.
@Serializable
data class InstancePatch(
    val name: String? = null,
    val enabled: Boolean? = null,
    @SerialName("block_response") val blockResponse: String? = null,
    @SerialName("block_response_ipv4") val blockResponseIpv4: String? = null,
    @SerialName("block_response_ipv6") val blockResponseIpv6: String? = null,
    @SerialName("safe_search") val safeSearch: Boolean? = null,
    @SerialName("youtube_restricted") val youtubeRestricted: String? = null,
)
