/*
 * Holds query totals and block rate read from JSON; any field missing from the JSON decodes as
 * zero.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatsTotals(
    val queries: Long = 0,
    val blocked: Long = 0,
    val allowed: Long = 0,
    @SerialName("block_rate") val blockRate: Double = 0.0,
)
