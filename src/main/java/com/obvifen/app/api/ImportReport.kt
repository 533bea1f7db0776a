package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A structured preview of a bulk import: per-category counts and limits, the
 * rejected and warning lines, and an optional error code with message.
 */
@Serializable
data class ImportReport(
    @SerialName("dry_run")
    @Serializable(with = LenientBooleanSerializer::class)
    val dryRun: Boolean = false,
    val counts: Map<String, Int> = emptyMap(),
    val limits: Map<String, Int> = emptyMap(),
    val rejected: List<ImportLine> = emptyList(),
    val warnings: List<ImportLine> = emptyList(),
    val truncated: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
