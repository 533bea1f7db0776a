/*
 * JSON model of a resolver instance whose snake_case keys map to Kotlin properties; it derives a
 * hostname and an HTTPS query URL from the resolver token.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded JSON, but id and name have none and must be
 * present.
 */
@Serializable
data class Instance(
    val id: Long,
    @SerialName("tenant_id")
    val tenantId: Long = 0,
    val name: String,
    val enabled: Boolean = true,
    @SerialName("resolver_token")
    val resolverToken: String? = null,
    @SerialName("last_activity_at")
    val lastActivityAt: String? = null,
    @SerialName("block_response")
    val blockResponse: String = "null_ip",
    @SerialName("block_response_ipv4")
    val blockResponseIpv4: String? = null,
    @SerialName("block_response_ipv6")
    val blockResponseIpv6: String? = null,
    @SerialName("safe_search")
    val safeSearch: Boolean = false,
    @SerialName("youtube_restricted")
    val youtubeRestricted: String = "off",
) {
    /**
     * Computed on each access and not serialized; null when resolverToken is null, so token "abc"
     * gives "abc.dns.resolver.example".
     */
    val dotHostname: String? get() = resolverToken?.let { "$it.dns.resolver.example" }
    val dohUrl: String? get() = resolverToken?.let { "https://dns.resolver.example/dns-query/$it" }
}
