/*
 * Carries one domain and a subdomain flag, serialized under the snake_case key include_subdomains.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DomainAdd(
    val domain: String,
    @SerialName("include_subdomains") val includeSubdomains: Boolean,
)
