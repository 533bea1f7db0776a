/*
 * Pairs a domain with its blocked count; a missing count decodes as zero.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BlockedDomainCount(
    val domain: String,
    val blocked: Long = 0L,
)
