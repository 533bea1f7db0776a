/*
 * Serializable request body carrying one schedule's target, days bitmask, start and end minutes,
 * and mode.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps properties to snake_case keys; mode keeps its own name.
 */
@Serializable
data class ScheduleAdd(
    @SerialName("target_kind") val targetKind: String,
    @SerialName("target_code") val targetCode: String,
    @SerialName("days_bitmask") val daysBitmask: Int,
    @SerialName("start_min") val startMin: Int,
    @SerialName("end_min") val endMin: Int,
    val mode: String,
)
