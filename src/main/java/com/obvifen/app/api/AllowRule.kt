/*
 * Models an allow-list entry, mapping snake_case JSON keys to Kotlin properties.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent, decoding uses the defaults: false for the subdomain flag and null for
 * createdAt.
 */
@Serializable
data class AllowRule(
    val id: Long,
    val domain: String,
    @SerialName("include_subdomains")
    @Serializable(with = LenientBooleanSerializer::class)
    val includeSubdomains: Boolean = false,
    @SerialName("created_at")
    val createdAt: String? = null,
)
