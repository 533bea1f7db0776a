/*
 * Serializable body holding one rule; ruleType travels under the JSON key rule_type, the other
 * fields under their own names.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeoRuleAdd(
    @SerialName("rule_type") val ruleType: String,
    val value: String,
    val action: String,
)
