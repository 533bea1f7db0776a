/*
 * Serializable record of a line number, input and reason; any field absent when decoding takes its
 * default.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportLine(
    val line: Int = 0,
    val input: String = "",
    val reason: String = ""
)
