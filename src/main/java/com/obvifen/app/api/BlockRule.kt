/*
 * Holds one blocking rule decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and domain are required; absent keys fall back to false or null defaults.
 */
@Serializable
data class BlockRule(
    val id: Long,
    val domain: String,
    @SerialName("include_subdomains")
    @Serializable(with = LenientBooleanSerializer::class)
    val includeSubdomains: Boolean = false,
    @SerialName("rule_kind") val ruleKind: String? = null,
    val pattern: String? = null,
    @SerialName("source_text") val sourceText: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
