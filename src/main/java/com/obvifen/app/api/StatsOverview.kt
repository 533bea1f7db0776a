/*
 * Holds a statistics summary decoded with kotlinx.serialization, where @SerialName maps snake_case
 * keys onto camelCase properties.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, and an empty object
 * yields the window "24h", default totals and empty lists.
 */
@Serializable
data class StatsOverview(
    val window: String = "24h",
    val totals: StatsTotals = StatsTotals(),
    val series: List<SeriesPoint> = emptyList(),
    @SerialName("top_categories") val topCategories: List<CategoryCount> = emptyList(),
    @SerialName("top_blocked_domains") val topBlockedDomains: List<BlockedDomainCount> = emptyList(),
    @SerialName("top_resolved_domains") val topResolvedDomains: List<ResolvedDomainCount> = emptyList(),
    @SerialName("by_instance") val byInstance: List<InstanceCount> = emptyList(),
    @SerialName("by_device") val byDevice: List<DeviceCount> = emptyList(),
)
