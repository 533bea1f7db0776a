/*
 * Holds login credentials and a remember choice as one kotlinx-serializable value.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String, val remember: Boolean)
