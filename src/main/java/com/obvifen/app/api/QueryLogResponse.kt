package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of query-log rows with the total row count.
 */
@Serializable
data class QueryLogResponse(
    val items: List<QueryLogRow> = emptyList(),
    val total: Long = 0L,
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 50,
)
