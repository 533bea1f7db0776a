/*
 * Serializable pause status; absent fields default, with options falling back to 10, 30 and 60.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PauseResponse(
    val paused: Boolean = false,
    val state: PauseState? = null,
    val options: List<Int> = listOf(10, 30, 60),
)
