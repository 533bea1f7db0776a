/*
 * Models one instance's query and blocked counts for kotlinx.serialization.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Every property has a default, so decoding accepts input with any key missing.
 */
@Serializable
data class InstanceCount(
    @SerialName("instance_id") val instanceId: Long = 0,
    val name: String? = null,
    val queries: Long = 0,
    val blocked: Long = 0
)
