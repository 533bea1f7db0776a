/*
 * Holds per-device query and blocked totals for kotlinx.serialization; any absent field decodes as
 * 0 or null.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceCount(
    @SerialName("device_id") val deviceId: Long = 0,
    val name: String? = null,
    val queries: Long = 0,
    val blocked: Long = 0
)
