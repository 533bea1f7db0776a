/*
 * Serializable pause timing read from snake_case keys such as paused_until; absent keys take their
 * defaults.
 */
package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PauseState(
    @SerialName("paused_until") val pausedUntil: String = "",
    @SerialName("until_epoch") val untilEpoch: Long = 0,
    @SerialName("seconds_left") val secondsLeft: Long = 0,
)
