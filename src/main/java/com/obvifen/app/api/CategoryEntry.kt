/*
 * Holds one category record for kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only code and display_name; absent fields default to 0 or null.
 */
@Serializable
data class CategoryEntry(
    val id: Long = 0,
    val code: String,
    @SerialName("display_name") val displayName: String,
    val description: String? = null,
    @SerialName("display_order") val displayOrder: Int = 0,
    @SerialName("blocklist_updated_at") val blocklistUpdatedAt: String? = null
)
