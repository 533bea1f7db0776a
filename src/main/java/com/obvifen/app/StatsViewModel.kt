/*
 * Drives a stats screen by keeping one StatsUiState in a StateFlow and filling it from two
 * separate API calls: an overview for the chosen window and instance, and a paged, filterable log.
 * Each fetch reads the stored token first, and sets sessionExpired when the token is missing or
 * the server answers 401. Changing the window, action or search resets and reloads only the parts
 * that depend on it. Generation counters ensure that only the latest overview or log request
 * writes its result. A nested factory builds the model with a token store and an API client.
 */
package com.obvifen.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.data.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * instanceId is placed in the initial state and passed with both the overview and the log request;
 * a null value is passed through unchanged.
 */
class StatsViewModel(
    private val tokenStore: TokenStore,
    private val api: ApiClient,
    instanceId: Long?,
) : ViewModel() {

    private val _uiState = MutableStateFlow(StatsUiState(instanceId = instanceId))
    val uiState: StateFlow<StatsUiState> = _uiState

    // Bumped on each fresh load so the result of a superseded in-flight
    // request is dropped instead of overwriting the newer state.
    private var overviewGeneration = 0
    private var logGeneration = 0

    /**
     * Loading starts as soon as the model is built, so the screen does not have to call refresh
     * itself.
     */
    init {
        refresh()
    }

    fun refresh() {
        loadOverview()
        restartLog()
    }

    /** Re-fetch on screen entry unless a load is already running. */
    fun onScreenEnter() {
        val state = _uiState.value
        // If either part is still loading, nothing is restarted, so re-entering the screen never
        // drops a request that is already running.
        if (!state.overviewLoading && !state.logLoading) {
            refresh()
        }
    }

    fun setWindow(window: String) {
        // Both requests use the window, so a new window reloads the overview and the log; picking
        // the same window again does nothing.
        if (window == _uiState.value.window) return
        _uiState.update { it.copy(window = window) }
        refresh()
    }

    fun setLogAction(action: String) {
        // The action filters only the log, so the overview is left as it is.
        if (action == _uiState.value.logAction) return
        _uiState.update { it.copy(logAction = action) }
        restartLog()
    }

    fun setLogSearch(search: String) {
        // Only updates the input; the search runs on submitLogSearch().
        _uiState.update { it.copy(logSearch = search) }
    }

    fun submitLogSearch() {
        restartLog()
    }

    fun loadMoreLog() {
        val state = _uiState.value
        // logPage is the last page that loaded successfully; for example, after page 2 this asks
        // for page 3 and appends its rows.
        if (state.logLoading || !state.logHasMore) return
        loadLogPage(state.logPage + 1, append = true)
    }

    private fun loadOverview() {
        val token = tokenStore.token ?: return sessionExpired()
        // Every call increments the counter, and a response is applied only if no later call has
        // started since.
        val generation = ++overviewGeneration
        _uiState.update { it.copy(overviewLoading = true, overviewError = false) }

        viewModelScope.launch {
            // Window and instance are read when the coroutine runs, not when loadOverview was
            // called.
            val state = _uiState.value
            val result = withContext(Dispatchers.IO) {
                api.statsOverview(token, state.window, state.instanceId)
            }
            if (generation != overviewGeneration) return@launch

            when (result) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(overview = result.value, overviewLoading = false)
                }
                is ApiResult.HttpError -> {
                    // A 401 leads to sessionExpired, which clears the loading flag but does not
                    // set overviewError.
                    if (result.code == 401) sessionExpired()
                    else _uiState.update { it.copy(overviewLoading = false, overviewError = true) }
                }
                else -> _uiState.update { it.copy(overviewLoading = false, overviewError = true) }
            }
        }
    }

    private fun restartLog() {
        // Rows, total and page are cleared before page 1 is requested, so the list stays empty
        // while it loads.
        _uiState.update { it.copy(logRows = emptyList(), logTotal = 0, logPage = 0) }
        loadLogPage(1, append = false)
    }

    private fun loadLogPage(page: Int, append: Boolean) {
        val token = tokenStore.token ?: return sessionExpired()
        // An append is ignored while loading, but a restart still goes ahead.
        if (append && _uiState.value.logLoading) return
        // Appends reuse the current generation, while restarts increment it, so a restart makes
        // any page still in flight discard its result.
        val generation = if (append) logGeneration else ++logGeneration
        _uiState.update { it.copy(logLoading = true, logError = false) }

        viewModelScope.launch {
            val state = _uiState.value
            val result = withContext(Dispatchers.IO) {
                api.statsLog(
                    token,
                    state.window,
                    state.logAction,
                    state.instanceId,
                    page,
                    search = state.logSearch.takeIf { it.isNotBlank() },
                )
            }
            if (generation != logGeneration) return@launch

            when (result) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(
                        logRows = if (append) it.logRows + result.value.items else result.value.items,
                        logTotal = result.value.total,
                        logPage = page,
                        logLoading = false,
                    )
                }
                is ApiResult.HttpError -> {
                    if (result.code == 401) sessionExpired()
                    else _uiState.update { it.copy(logLoading = false, logError = true) }
                }
                else -> _uiState.update { it.copy(logLoading = false, logError = true) }
            }
        }
    }

    private fun sessionExpired() {
        // Either fetch can end here, so both loading flags are cleared.
        _uiState.update { it.copy(sessionExpired = true, overviewLoading = false, logLoading = false) }
    }

    class Factory(
        context: Context,
        private val instanceId: Long?,
    ) : ViewModelProvider.Factory {
        // Hold the application context rather than an Activity context.
        private val appContext = context.applicationContext

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Each call creates a new TokenStore and ApiClient, and the result is cast to the
            // requested type without checking modelClass.
            return StatsViewModel(
                tokenStore = TokenStore.create(appContext),
                api = ApiClient(BuildConfig.BASE_URL),
                instanceId = instanceId,
            ) as T
        }
    }
}

// Time windows selectable on the stats screen.
val STATS_WINDOWS = listOf("24h", "7d", "30d", "90d", "365d")
