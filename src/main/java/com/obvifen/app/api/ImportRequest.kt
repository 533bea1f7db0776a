/*
 * Serializable holder pairing a text string with a boolean flag.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flag's encoded key is dry_run, not dryRun.
 */
@Serializable
data class ImportRequest(
    val text: String,
    @SerialName("dry_run") val dryRun: Boolean,
)
