package com.obvifen.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the query log.
 */
@Serializable
data class QueryLogRow(
    val ts: String,
    val qname: String,
    val action: String,
    val category: String? = null,
    @SerialName("client_ip") val clientIp: String? = null,
    @SerialName("instance_id") val instanceId: Long? = null,
    @SerialName("instance_name") val instanceName: String? = null,
    @SerialName("device_id") val deviceId: Long? = null,
    @SerialName("device_name") val deviceName: String? = null,
    @SerialName("block_response") val blockResponse: String? = null,
)
