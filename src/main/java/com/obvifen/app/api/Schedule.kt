/*
 * Serializable schedule record whose snake_case JSON keys map onto properties through SerialName;
 * an omitted mode, enabled flag, target code or creation time takes its declared default.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The enabled flag is decoded by LenientBooleanSerializer instead of the standard boolean
 * serializer.
 */
@Serializable
data class Schedule(
    val id: Long,
    @SerialName("target_kind") val targetKind: String,
    @SerialName("target_code") val targetCode: String = "",
    @SerialName("days_bitmask") val daysBitmask: Int,
    @SerialName("start_min") val startMin: Int,
    @SerialName("end_min") val endMin: Int,
    val mode: String = "block_during",
    @Serializable(with = LenientBooleanSerializer::class)
    val enabled: Boolean = true,
    @SerialName("created_at") val createdAt: String? = null,
)
