/*
 * Fetches every settings section concurrently and gathers the results into one
 * SettingsViewModel.Loaded. Twelve deferreds start in the caller's scope, each using the same
 * token, and the function returns only after all of them complete.
 */
package com.obvifen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts every settings request at once, then waits for each in turn.
internal suspend fun loadAll(
    scope: CoroutineScope,
    model: SettingsViewModel,
    token: String
): SettingsViewModel.Loaded {
    // Nothing here awaits, so all requests are in flight before the first result is needed;
    // awaiting each one on its own line would run them one after another.
    val instance = scope.async { model.refreshAllInstance(token) }
    val catalog = scope.async { model.refreshAllCatalog(token) }
    val catPrefs = scope.async { model.refreshAllCatPrefs(token) }
    val svcCatalog = scope.async { model.api.serviceCatalog(token) }
    // The services and pause requests also pass model.instanceId.
    val svcPrefs = scope.async { model.api.instanceServices(token, model.instanceId) }
    val blocklist = scope.async { model.refreshAllBlocklist(token) }
    val allowlist = scope.async { model.refreshAllAllowlist(token) }
    val overrides = scope.async { model.refreshAllOverrides(token) }
    val geo = scope.async { model.refreshAllGeo(token) }
    val schedules = scope.async { model.addScheduleListSchedules(token) }
    val pause = scope.async { model.api.getPause(token, model.instanceId) }
    val ips = scope.async { model.refreshAllIps(token) }
    // If any deferred failed, its await rethrows that exception and no Loaded is returned.
    return SettingsViewModel.Loaded(
        instance = instance.await(),
        catalog = catalog.await(),
        catPrefs = catPrefs.await(),
        svcCatalog = svcCatalog.await(),
        svcPrefs = svcPrefs.await(),
        blocklist = blocklist.await(),
        allowlist = allowlist.await(),
        overrides = overrides.await(),
        geo = geo.await(),
        schedules = schedules.await(),
        pause = pause.await(),
        ips = ips.await(),
    )
}
