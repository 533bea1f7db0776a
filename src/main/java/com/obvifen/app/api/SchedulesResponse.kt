/*
 * Schedule list decoding; absent items become empty, absent tz becomes UTC.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SchedulesResponse(
    val items: List<Schedule> = emptyList(),
    val tz: String = "UTC",
)
