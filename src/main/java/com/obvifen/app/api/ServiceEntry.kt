package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Service catalog entry.
 */
@Serializable
data class ServiceEntry(
    val code: String,
    @SerialName("display_name")
    val displayName: String,
    val description: String? = null,
    @SerialName("icon_slug")
    val iconSlug: String? = null,
    @SerialName("group_code")
    val groupCode: String? = null,
    @SerialName("group_display_name")
    val groupDisplayName: String? = null,
    @SerialName("domain_count")
    val domainCount: Int = 0,
    @SerialName("display_order")
    val displayOrder: Int = 0,
)
