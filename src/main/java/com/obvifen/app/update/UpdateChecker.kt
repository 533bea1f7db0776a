package com.obvifen.app.update

import com.obvifen.app.data.TokenStore
import kotlin.io.use
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the update manifest at most once per 24h and keeps a cached notice.
 * Network failures never surface an error: a non-responding server simply
 * produces no notice.
 */
class UpdateChecker(
    private val store: TokenStore,
    private val currentVersionCode: Int,
    private val manifestUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Returns a notice if an update is available, fetching the manifest when due. */
    fun maybeCheck(): UpdateNotice? {
        val due = now() - store.updateLastCheckMs >= CHECK_INTERVAL_MS
        if (due) {
            // Stamped before fetching, so a failed or unreachable check still waits the full
            // interval before retrying.
            store.updateLastCheckMs = now()
            fetch()?.let { manifest ->
                store.updateVersionCode = manifest.versionCode
                store.updateVersionName = manifest.versionName
                store.updateUrl = manifest.url
            }
        }
        return notice()
    }

    /** The cached notice without any network activity. */
    fun notice(): UpdateNotice? {
        val name = store.updateVersionName ?: return null
        val url = store.updateUrl ?: return null
        // Cached values persist; once the running version code reaches the stored one, the notice
        // disappears without refetching.
        return if (store.updateVersionCode > currentVersionCode) UpdateNotice(name, url) else null
    }

    private fun fetch(): UpdateManifest? {
        return try {
            client.newCall(Request.Builder().url(manifestUrl).get().build()).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body becomes an empty string, which fails decoding and, like any
                // exception here, yields no manifest.
                json.decodeFromString(UpdateManifest.serializer(), response.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L
    }
}
