/*
 * Serializable wrapper whose item list decodes as empty when the field is absent.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CategoryCatalog(
    val items: List<CategoryEntry> = emptyList()
)
