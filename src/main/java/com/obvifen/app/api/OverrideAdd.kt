/*
 * Describes a domain override entry, and recordType serializes under the key record_type.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OverrideAdd(
    val domain: String,
    @SerialName("record_type") val recordType: String,
    val value: String,
)
