package com.obvifen.app.api

import kotlinx.serialization.Serializable

/**
 * Map of preference flags keyed by name.
 */
@Serializable
data class PrefsResponse(
    val prefs: Map<String, Boolean> = emptyMap(),
)
