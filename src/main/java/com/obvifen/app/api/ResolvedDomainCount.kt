/*
 * Serializable pairing of a domain with a resolved count, zero when omitted.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedDomainCount(
    val domain: String,
    val resolved: Long = 0
)
