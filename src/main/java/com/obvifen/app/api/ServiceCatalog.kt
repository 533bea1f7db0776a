/*
 * Holds a catalog of service entries and bundles for kotlinx serialization.
 */
package com.obvifen.app.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as empty lists because both have defaults.
 */
@Serializable
data class ServiceCatalog(val items: List<ServiceEntry> = emptyList(), val bundles: List<ServiceBundle> = emptyList())
