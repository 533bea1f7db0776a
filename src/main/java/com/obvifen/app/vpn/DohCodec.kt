package com.obvifen.app.vpn

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** RFC 8484 message builder for the DoH wire path. */
object DohCodec {
    const val CONTENT_TYPE = "application/dns-message"

    /**
     * Parsed once and reused for every request body.
     */
    private val MEDIA_TYPE = CONTENT_TYPE.toMediaType()

    /** A POST whose body is the DNS message bytes. */
    fun buildRequest(url: String, query: ByteArray): Request =
        Request.Builder()
            .url(url)
            .header("Accept", CONTENT_TYPE)
            .post(query.toRequestBody(MEDIA_TYPE))
            .build()

}
