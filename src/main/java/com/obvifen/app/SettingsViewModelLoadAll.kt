package com.obvifen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts every settings request at once, then waits for each in turn.
suspend fun loadAll(
    scope: CoroutineScope,
    model: SettingsViewModel,
    token: String
): SettingsViewModel.Loaded {
    // Every request starts before any await, so all twelve run at once and the total wait is
    // roughly the slowest one, not the sum. Awaiting one of them earlier would hold back the
    // requests started after it.
    val instance = scope.async { with(model) { token.loadInstance() } }
    val catalog = scope.async { with(model) { token.loadCatalog() } }
    val catPrefs = scope.async { with(model) { token.loadCatPrefs() } }
    val svcCatalog = scope.async { with(model) { token.loadSvcCatalog() } }
    val svcPrefs = scope.async { with(model) { token.loadSvcPrefs() } }
    val blocklist = scope.async { with(model) { token.loadBlocklist() } }
    val allowlist = scope.async { with(model) { token.loadAllowlist() } }
    val overrides = scope.async { with(model) { token.loadOverrides() } }
    val geo = scope.async { with(model) { token.loadGeo() } }
    val schedules = scope.async { with(model) { token.loadSchedules() } }
    val pause = scope.async { with(model) { token.loadPause() } }
    val ips = scope.async { with(model) { token.loadIps() } }
    // Awaiting in this order adds no delay because every request is already running. If an await
    // throws, that exception leaves this function and no Loaded is built.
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
