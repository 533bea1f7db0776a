/*
 * Wraps an API call's outcome as one success case or one of three failure kinds.
 */
package com.obvifen.app.api

import java.io.IOException

sealed class ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>()
    /**
     * Because `T` is `out`, failure cases typed with `Nothing` fit any `ApiResult<T>`.
     */
    data class HttpError(val code: Int, val message: String?) : ApiResult<Nothing>()
    data class NetworkError(val cause: IOException) : ApiResult<Nothing>()
    data class ParseError(val cause: Exception) : ApiResult<Nothing>()
}
