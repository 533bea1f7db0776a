/*
 * Toggle reply read from JSON; only code is required, and enabled is read through
 * LenientBooleanSerializer.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ToggleResponse(
    val code: String,
    @Serializable(with = LenientBooleanSerializer::class)
    val enabled: Boolean = false,
    val services: Int? = null,
)
