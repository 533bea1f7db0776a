/*
 * Decodes an error payload whose three text fields each default to null.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: String? = null,
    val reason: String? = null,
    val message: String? = null,
)
