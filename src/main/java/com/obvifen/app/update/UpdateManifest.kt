package com.obvifen.app.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Update manifest payload served at the manifest URL. */
@Serializable
data class UpdateManifest(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val url: String,
    val sha256: String? = null,
)
