package com.obvifen.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obvifen.app.api.AllowRule
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.api.BlockRule
import com.obvifen.app.api.CategoryCatalog
import com.obvifen.app.api.GeoRule
import com.obvifen.app.api.Instance
import com.obvifen.app.api.InstancePatch
import com.obvifen.app.api.OverrideRule
import com.obvifen.app.api.PauseResponse
import com.obvifen.app.api.PrefsResponse
import com.obvifen.app.api.ScheduleAdd
import com.obvifen.app.api.SchedulesResponse
import com.obvifen.app.api.ServiceCatalog
import com.obvifen.app.api.WhitelistedIp
import com.obvifen.app.data.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds an instance's configuration for the [SettingsScreen]: the
 * resolver-access settings, resolver-token rotation, the category + service
 * toggles, allowlist · blocklist · overrides · geo-rules (incl.
 * bulk import/export), resolver schedules, the pause, and the source-IP
 * whitelist.
 *
 * On open it loads every section. Each write sets a `busy` flag, fires the
 * call off the main thread, and hands the server's response to a
 * per-section merge. Rule lists refetch their section after a create and
 * patch locally on delete.
 *
 * A 402 on any write surfaces the server's message via
 * [SettingsUiState.actionError].
 */
class SettingsViewModel(
    internal val tokenStore: TokenStore,
    internal val api: ApiClient,
    internal val instanceId: Long,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(SettingsUiState())
    /**
     * Exposed read-only, and all mutation goes through _uiState.update.
     */
    val uiState: StateFlow<SettingsUiState> = _uiState

    init {
        // Loading starts as soon as the ViewModel is created, so the screen never needs to request
        // the first load.
        refreshAll()
    }

    /** Loads settings + catalogs + preferences + every rule section. */
    fun refreshAll() {
        // With no token nothing is fetched and the screen goes straight to re-sign-in.
        val token = tokenStore.token
        if (token == null) {
            _uiState.update { it.copy(sessionExpired = true) }
            return
        }
        // A reload requested while one is running is ignored. Every exit path below resets
        // loading, or later reloads would never run.
        if (_uiState.value.loading) return

        _uiState.update { it.copy(loading = true, loadFailed = false) }
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // All twelve fetches run concurrently on the IO dispatcher, and the block returns
                // once every one has completed.
                coroutineScope { loadAll(this, this@SettingsViewModel, token) }
            }
            // Any 401 while loading → shared re-sign-in state.
            if (loaded.anyUnauthorized()) {
                _uiState.update { it.copy(loading = false, sessionExpired = true) }
                return@launch
            }
            // Instance failure ⇒ full-screen Retry; any other failed section
            // keeps what is already shown rather than blocking the screen.
            val inst = (loaded.instance as? ApiResult.Success)?.value
            // Only the instance is required. Without it the whole screen shows Retry and the other
            // sections are not merged.
            if (inst == null) {
                _uiState.update { it.copy(loading = false, loadFailed = true) }
                return@launch
            }
            // Each section falls back to what is already shown, so one failed fetch never blanks a
            // list that loaded before.
            _uiState.update { current ->
                current.copy(
                    instance = inst,
                    loading = false,
                    categories = (loaded.catalog as? ApiResult.Success)
                        ?.value?.items?.sortedWith(RefreshAllCategoryOrder()) ?: current.categories,
                    categoryPrefs = (loaded.catPrefs as? ApiResult.Success)
                        ?.value?.prefs ?: current.categoryPrefs,
                    services = (loaded.svcCatalog as? ApiResult.Success)
                        ?.value?.items ?: current.services,
                    bundles = (loaded.svcCatalog as? ApiResult.Success)
                        ?.value?.bundles?.sortedWith(RefreshAllServiceOrder()) ?: current.bundles,
                    servicePrefs = (loaded.svcPrefs as? ApiResult.Success)
                        ?.value?.prefs ?: current.servicePrefs,
                    blocklist = (loaded.blocklist as? ApiResult.Success)
                        ?.value ?: current.blocklist,
                    allowlist = (loaded.allowlist as? ApiResult.Success)
                        ?.value ?: current.allowlist,
                    overrides = (loaded.overrides as? ApiResult.Success)
                        ?.value ?: current.overrides,
                    geoRules = (loaded.geo as? ApiResult.Success)
                        ?.value ?: current.geoRules,
                    schedules = (loaded.schedules as? ApiResult.Success)
                        ?.value?.items ?: current.schedules,
                    schedulesTz = (loaded.schedules as? ApiResult.Success)
                        ?.value?.tz ?: current.schedulesTz,
                    pause = (loaded.pause as? ApiResult.Success)
                        ?.value ?: current.pause,
                    whitelistedIps = (loaded.ips as? ApiResult.Success)
                        ?.value ?: current.whitelistedIps,
                )
            }
        }
    }

    // --- error / feedback dismissal ------------------------------------------

    /** Clears the one-shot mutation error / network flags after the snackbar shows. */
    fun clearFeedback() {
        // sessionExpired and loadFailed are left alone here, because they drive full-screen states
        // rather than a snackbar.
        _uiState.update {
            it.copy(
                actionError = null,
                actionErrorNetwork = false,
                planGated = false,
                tokenRotated = false,
            )
        }
    }

    /** Dismisses the import result panel. */
    fun dismissImportReport() {
        _uiState.update { it.copy(importReport = null) }
    }

    /** Dismisses the exported-text panel. */
    fun dismissExport() {
        _uiState.update { it.copy(exportText = null) }
    }

    // --- resolver access ------------------------------------------------------

    /** Applies the patch and adopts the instance the server returns. */
    fun patchInstance(patch: InstancePatch) {
        write(
            call = { token -> api.patchInstance(token, instanceId, patch) },
            onSuccess = { updated -> _uiState.update { it.copy(instance = updated) } },
        )
    }

    /**
     * Rotates the resolver-access token, adopts the returned instance and
     * sets the local [SettingsUiState.tokenRotated] flag so the screen can
     * tell the user about the new value.
     */
    fun rotateResolverToken() {
        // tokenRotated stays set until clearFeedback or the next write clears it.
        write(
            call = { token -> api.rotateResolverToken(token, instanceId) },
            onSuccess = { updated ->
                _uiState.update { it.copy(instance = updated, tokenRotated = true) }
            },
        )
    }

    // --- security categories --------------------------------------------------

    fun setCategory(code: String, enabled: Boolean) {
        write(
            call = { token -> api.setCategory(token, instanceId, code, enabled) },
            onSuccess = { resp ->
                _uiState.update { it.copy(categoryPrefs = it.categoryPrefs + (resp.code to resp.enabled)) }
            },
        )
    }

    // --- services -------------------------------------------------------------

    fun setService(code: String, enabled: Boolean) {
        write(
            call = { token -> api.setService(token, instanceId, code, enabled) },
            onSuccess = { resp ->
                _uiState.update { it.copy(servicePrefs = it.servicePrefs + (resp.code to resp.enabled)) }
            },
        )
    }

    /** Flips a whole bundle; every service of that bundle takes the returned state in local prefs. */
    fun setServiceBundle(code: String, enabled: Boolean) {
        write(
            call = { token -> api.setServiceBundle(token, instanceId, code, enabled) },
            onSuccess = { resp ->
                _uiState.update { state ->
                    val bundle = state.bundles.firstOrNull { it.code == resp.code }
                    // If the returned bundle code is not in the local bundles list, the delta is
                    // empty and servicePrefs stay unchanged.
                    val delta = bundle?.services
                        ?.associateWith { resp.enabled } ?: emptyMap()
                    state.copy(servicePrefs = state.servicePrefs + delta)
                }
            },
        )
    }

    // --- block rules ----------------------------------------------------------

    fun addBlockRule(domain: String, includeSubdomains: Boolean) {
        write(
            call = { token -> api.addBlockRule(token, instanceId, domain, includeSubdomains) },
            onSuccess = {
                // Refetch the section to show the new rule.
                refreshSection(
                    fetch = { token -> api.listBlocklist(token, instanceId) },
                    apply = { state, list -> state.copy(blocklist = list) },
                )
            },
        )
    }

    /**
     * Deletes patch the list locally by id with no refetch, and an id that is not present leaves
     * the list unchanged.
     */
    fun deleteBlockRule(ruleId: Long) {
        write(
            call = { token -> api.deleteBlockRule(token, instanceId, ruleId) },
            onSuccess = {
                _uiState.update { it.copy(blocklist = it.blocklist.filterNot { r -> r.id == ruleId }) }
            },
        )
    }

    /**
     * Bulk import. The result always lands in [SettingsUiState.importReport];
     * a real (non-dry) run also refetches the rule lists.
     */
    fun importBlocklist(text: String, dryRun: Boolean) {
        // Whether the lists are refetched depends on the dryRun flag in the server's report, not
        // on the dryRun argument.
        write(
            call = { token -> api.importBlocklist(token, instanceId, text, dryRun) },
            onSuccess = { report ->
                _uiState.update { it.copy(importReport = report) }
                if (!report.dryRun) {
                    // A real import refreshes both rule lists.
                    refreshSection(
                        fetch = { token -> api.listBlocklist(token, instanceId) },
                        apply = { state, list -> state.copy(blocklist = list) },
                    )
                    refreshSection(
                        fetch = { token -> api.listAllowlist(token, instanceId) },
                        apply = { state, list -> state.copy(allowlist = list) },
                    )
                }
            },
        )
    }

    /** Exports the blocklist; the panel shows the returned text. */
    fun exportBlocklist() {
        write(
            call = { token -> api.exportBlocklist(token, instanceId) },
            onSuccess = { text -> _uiState.update { it.copy(exportText = text) } },
        )
    }

    // --- allow rules ----------------------------------------------------------

    fun addAllowRule(domain: String, includeSubdomains: Boolean) {
        write(
            call = { token -> api.addAllowRule(token, instanceId, domain, includeSubdomains) },
            onSuccess = {
                refreshSection(
                    fetch = { token -> api.listAllowlist(token, instanceId) },
                    apply = { state, list -> state.copy(allowlist = list) },
                )
            },
        )
    }

    fun deleteAllowRule(ruleId: Long) {
        write(
            call = { token -> api.deleteAllowRule(token, instanceId, ruleId) },
            onSuccess = {
                _uiState.update { it.copy(allowlist = it.allowlist.filterNot { r -> r.id == ruleId }) }
            },
        )
    }

    // --- overrides ------------------------------------------------------------

    fun addOverride(domain: String, recordType: String, value: String) {
        write(
            call = { token -> api.addOverride(token, instanceId, domain, recordType, value) },
            onSuccess = {
                refreshSection(
                    fetch = { token -> api.listOverrides(token, instanceId) },
                    apply = { state, list -> state.copy(overrides = list) },
                )
            },
        )
    }

    fun deleteOverride(overrideId: Long) {
        write(
            call = { token -> api.deleteOverride(token, instanceId, overrideId) },
            onSuccess = {
                _uiState.update { it.copy(overrides = it.overrides.filterNot { r -> r.id == overrideId }) }
            },
        )
    }

    // --- geo rules ------------------------------------------------------------

    fun addGeoRule(ruleType: String, value: String, action: String) {
        write(
            call = { token -> api.addGeoRule(token, instanceId, ruleType, value, action) },
            onSuccess = {
                refreshSection(
                    fetch = { token -> api.listGeoRules(token, instanceId) },
                    apply = { state, list -> state.copy(geoRules = list) },
                )
            },
        )
    }

    fun deleteGeoRule(ruleId: Long) {
        write(
            call = { token -> api.deleteGeoRule(token, instanceId, ruleId) },
            onSuccess = {
                _uiState.update { it.copy(geoRules = it.geoRules.filterNot { r -> r.id == ruleId }) }
            },
        )
    }

    // --- schedules ------------------------------------------------------------

    fun addSchedule(add: ScheduleAdd) {
        write(
            call = { token -> api.addSchedule(token, instanceId, add) },
            onSuccess = {
                // Refetch the schedule section (items + timezone).
                // This refetch updates both schedules and schedulesTz from one response. With
                // no token or on failure, both stay as they were.
                addScheduleUpdate()
            },
        )
    }

    /**
     * The local row takes the requested enabled value and the response is not read. On failure the
     * row keeps its old state.
     */
    fun setScheduleEnabled(sid: Long, enabled: Boolean) {
        write(
            call = { token -> api.setScheduleEnabled(token, instanceId, sid, enabled) },
            onSuccess = {
                _uiState.update { state ->
                    state.copy(
                        schedules = state.schedules.map { s ->
                            if (s.id == sid) s.copy(enabled = enabled) else s
                        },
                    )
                }
            },
        )
    }

    fun deleteSchedule(sid: Long) {
        write(
            call = { token -> api.deleteSchedule(token, instanceId, sid) },
            onSuccess = {
                _uiState.update { it.copy(schedules = it.schedules.filterNot { s -> s.id == sid }) }
            },
        )
    }

    // --- pause ----------------------------------------------------------------

    fun setPause(minutes: Int) {
        // The pause shown is the server's returned state, not one derived from minutes.
        write(
            call = { token -> api.setPause(token, instanceId, minutes) },
            onSuccess = { resp -> _uiState.update { it.copy(pause = resp) } },
        )
    }

    /** Clears the pause and shows it as inactive locally. */
    fun clearPause() {
        // The inactive state is built locally instead of being read back, so state is always
        // null afterwards.
        write(
            call = { token -> api.clearPause(token, instanceId) },
            onSuccess = { _uiState.update { it.copy(pause = PauseResponse(paused = false, state = null)) } },
        )
    }

    // --- source-IP whitelist --------------------------------------------------

    fun addWhitelistedIp(cidr: String, note: String?) {
        // The note is trimmed and a blank one is sent as null, e.g. "  home " becomes "home" and "
        // " becomes null. The cidr is sent as given.
        write(
            call = { token -> api.addWhitelistedIp(token, instanceId, cidr, note?.trim()?.takeIf { it.isNotBlank() }) },
            onSuccess = {
                refreshSection(
                    fetch = { token -> api.listWhitelistedIps(token, instanceId) },
                    apply = { state, list -> state.copy(whitelistedIps = list) },
                )
            },
        )
    }

    fun deleteWhitelistedIp(ipId: Long) {
        write(
            call = { token -> api.deleteWhitelistedIp(token, instanceId, ipId) },
            onSuccess = {
                _uiState.update { it.copy(whitelistedIps = it.whitelistedIps.filterNot { r -> r.id == ipId }) }
            },
        )
    }

    // --- internals ------------------------------------------------------------

    /**
     * Fires one API write, mapping every [ApiResult] outcome onto the UI
     * state and running [onSuccess] only on `2xx`. A `402` sets
     * [SettingsUiState.planGated] with the server's message surfaced
     * verbatim via [SettingsUiState.actionError].
     */
    private fun <T> write(call: (String) -> ApiResult<T>, onSuccess: (T) -> Unit) {
        val token = tokenStore.token
        if (token == null) {
            _uiState.update { it.copy(sessionExpired = true) }
            return
        }
        // A second write while one is in flight is dropped without any feedback. The token check
        // comes first, so a missing token still flags re-sign-in even when busy.
        if (_uiState.value.busy) return
        // Each write starts by clearing the previous write's feedback, including tokenRotated, so
        // only the latest outcome is shown.
        _uiState.update {
            it.copy(
                busy = true,
                actionError = null,
                actionErrorNetwork = false,
                planGated = false,
                tokenRotated = false,
            )
        }

        viewModelScope.launch {
            // Only the call runs on the IO dispatcher. The state updates and onSuccess run back on
            // the main dispatcher of viewModelScope.
            when (val result = withContext(Dispatchers.IO) { call(token) }) {
                is ApiResult.Success -> {
                    // busy is cleared before onSuccess runs, so any refetch that onSuccess
                    // launches runs with busy already false. A new write can start while that
                    // refetch is still in flight.
                    _uiState.update { it.copy(busy = false) }
                    onSuccess(result.value)
                }
                is ApiResult.HttpError -> when (result.code) {
                    401 -> _uiState.update { it.copy(busy = false, sessionExpired = true) }
                    // On a 402 the message may be null, so the screen relies on planGated,
                    // not on actionError.
                    402 -> _uiState.update {
                        it.copy(busy = false, planGated = true, actionError = result.message)
                    }
                    else -> _uiState.update {
                        it.copy(
                            busy = false,
                            actionError = result.message ?: "Server error (HTTP ${result.code})",
                        )
                    }
                }
                is ApiResult.NetworkError ->
                    _uiState.update { it.copy(busy = false, actionErrorNetwork = true) }
                is ApiResult.ParseError ->
                    _uiState.update { it.copy(busy = false, actionError = "Unexpected response from the server.") }
            }
        }
    }

    /**
     * Refetches one section and patches it in ([busy] untouched). Only a
     * successful fetch is applied; any failure leaves the rows as they were.
     */
    private fun <T> refreshSection(fetch: (String) -> ApiResult<T>, apply: (SettingsUiState, T) -> SettingsUiState) {
        viewModelScope.launch {
            // With no token the refetch is silently skipped and sessionExpired is not set. Only
            // write and refreshAll raise that flag.
            val token = tokenStore.token ?: return@launch
            val result = withContext(Dispatchers.IO) { fetch(token) }
            if (result is ApiResult.Success) {
                _uiState.update { apply(it, result.value) }
            }
        }
    }

    /**
     * Only the application context is kept, so the ViewModel never holds on to an Activity.
     */
    class Factory(context: Context, private val instanceId: Long) : ViewModelProvider.Factory {
        private val appContext = context.applicationContext

        /**
         * The cast is unchecked: this factory returns a SettingsViewModel whatever modelClass asks
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each create call builds a new TokenStore and ApiClient.
            val store = TokenStore.create(appContext)
            val client = ApiClient("https://backend.example")
            return SettingsViewModel(store, client, instanceId) as T
        }
    }

    /** The load bundle for [refreshAll]. */
    internal data class Loaded(
        val instance: ApiResult<Instance>,
        val catalog: ApiResult<CategoryCatalog>,
        val catPrefs: ApiResult<PrefsResponse>,
        val svcCatalog: ApiResult<ServiceCatalog>,
        val svcPrefs: ApiResult<PrefsResponse>,
        val blocklist: ApiResult<List<BlockRule>>,
        val allowlist: ApiResult<List<AllowRule>>,
        val overrides: ApiResult<List<OverrideRule>>,
        val geo: ApiResult<List<GeoRule>>,
        val schedules: ApiResult<SchedulesResponse>,
        val pause: ApiResult<PauseResponse>,
        val ips: ApiResult<List<WhitelistedIp>>,
    ) {
        /**
         * A 401 from any of the twelve sections, not only the instance, sends the screen to
         * re-sign-in.
         */
        fun anyUnauthorized(): Boolean = listOf(
            instance, catalog, catPrefs, svcCatalog, svcPrefs, blocklist, allowlist,
            overrides, geo, schedules, pause, ips,
        ).any { it is ApiResult.HttpError && it.code == 401 }
    }
}
