/*
 * Holds one rule mapped to and from JSON with snake_case keys.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded, a missing action becomes block and a missing created_at becomes null.
 */
@Serializable
data class GeoRule(
    val id: Long,
    @SerialName("rule_type") val ruleType: String,
    val value: String,
    val action: String = "block",
    @SerialName("created_at") val createdAt: String? = null,
)
