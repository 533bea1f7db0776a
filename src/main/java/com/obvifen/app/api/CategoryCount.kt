/*
 * Serializable pairing of a category name with a blocked count that defaults to zero.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CategoryCount(val category: String, val blocked: Long = 0)
