package com.obvifen.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads the service catalogue, pause state, schedules and per-instance service
 * preferences concurrently and folds them into one [SettingsViewModel.Loaded].
 *
 * Any slice answering unauthorized marks the whole result as session-expired.
 */
internal suspend fun SettingsViewModel.refreshAllOutcome(token: String): SettingsViewModel.Loaded =
    coroutineScope {
        // All four requests start before any await, so they run concurrently; if one throws,
        // coroutineScope cancels the others and rethrows.
        val svcCatalog = async { api.serviceCatalog(token) }
        val pause = async { api.getPause(token, instanceId) }
        val schedules = async { api.listSchedules(token, instanceId) }
        val svcPrefs = async { api.instanceServices(token, instanceId) }

        val c = svcCatalog.await()
        val p = pause.await()
        val s = schedules.await()
        val pr = svcPrefs.await()

        // A single unauthorized slice flags the whole result, even when the other slices
        // succeeded.
        val sessionExpired = listOf(c, p, s, pr).any { isUnauthorized(it) }
        // Services stay null unless the catalogue answered Ok; a failed prefs call leaves the
        // existing cache untouched.
        SettingsViewModel.Loaded(
            services = (c as? com.obvifen.app.api.ApiResult.Ok)?.value?.services,
            sessionExpired = sessionExpired,
        ).also { loaded ->
            // Refresh-all also populates the service-prefs cache.
            (pr as? com.obvifen.app.api.ApiResult.Ok)?.value?.prefs?.let { loaded.allowedServicesCache = it }
        }
    }
