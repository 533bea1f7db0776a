package com.obvifen.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.data.StopReason
import com.obvifen.app.data.TokenStore
import com.obvifen.app.update.UpdateChecker
import com.obvifen.app.vpn.DnsVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the app's screen state: login, instance picking, navigation between
 * Home / Setup / Settings / Statistics, and the single logout path that every
 * 401 funnels into.
 */
class AppViewModel(
    private val tokenStore: TokenStore,
    private val api: ApiClient,
    private val stopVpn: () -> Unit,
    private val updateChecker: UpdateChecker? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        AppUiState(
            failClosed = tokenStore.failClosed,
            revokedNotice = tokenStore.lastStopReason == StopReason.REVOKED,
        )
    )
    val uiState: StateFlow<AppUiState> = _uiState

    init {
        // A stored token skips login and restores the picker, then auto-advances to Home where
        // possible.
        if (tokenStore.token != null) {
            _uiState.update {
                it.copy(screen = Screen.PICKER, chosenInstanceId = tokenStore.instanceId)
            }
            refreshInstances(autoAdvance = true)
        }
        checkForUpdate()
    }

    /**
     * Asks the update checker for a newer version off the main thread and
     * publishes the result on AppUiState.
     */
    private fun checkForUpdate() {
        // Without a checker no check runs and updateNotice is never set.
        val checker = updateChecker ?: return
        viewModelScope.launch {
            val notice = withContext(Dispatchers.IO) { checker.maybeCheck() }
            _uiState.update { it.copy(updateNotice = notice) }
        }
    }

    /** Login tap: on success moves to the picker, otherwise shows the error. */
    fun login(email: String, password: String, remember: Boolean) {
        if (_uiState.value.loginInProgress) return // one in flight at a time
        _uiState.update { it.copy(loginError = null, loginInProgress = true) }
        viewModelScope.launch {
            // Only the email is trimmed. The password is sent as typed.
            when (val result = withContext(Dispatchers.IO) {
                api.login(email.trim(), password, remember)
            }) {
                is ApiResult.Success -> {
                    // The token is stored before refreshInstances runs, because refreshInstances
                    // reads tokenStore.token and returns at once if it is null.
                    tokenStore.token = result.value.token
                    _uiState.update {
                        it.copy(
                            loginInProgress = false,
                            loginError = null,
                            screen = Screen.PICKER,
                            chosenInstanceId = tokenStore.instanceId,
                        )
                    }
                    refreshInstances(autoAdvance = true) // PICKER: single -> HOME
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(
                        loginInProgress = false,
                        loginError = when (result.code) {
                            401 -> LoginError.InvalidCredentials
                            // 403 = email not verified
                            403 -> LoginError.EmailUnverified(result.message)
                            else -> LoginError.Server(result.code)
                        },
                    )
                }
                is ApiResult.NetworkError -> _uiState.update {
                    it.copy(loginInProgress = false, loginError = LoginError.Network)
                }
                is ApiResult.ParseError -> _uiState.update {
                    // Code 0 marks an unreadable response, since there is no HTTP status to show.
                    it.copy(loginInProgress = false, loginError = LoginError.Server(0))
                }
            }
        }
    }

    fun refreshInstances(autoAdvance: Boolean = false) {
        // With no token no request is made, and instancesLoading stays unchanged.
        val token = tokenStore.token ?: return
        // A second call while one is loading is dropped, including its autoAdvance flag.
        if (_uiState.value.instancesLoading) return // one in flight
        _uiState.update { it.copy(instancesLoading = true, instancesError = null) }
        viewModelScope.launch {
            when (val result = withContext(Dispatchers.IO) { api.listInstances(token) }) {
                is ApiResult.Success -> {
                    val instances = result.value.items
                    _uiState.update { state ->
                        var next = state.copy(instancesLoading = false, instances = instances)
                        if (autoAdvance) {
                            // Prefer the stored instance, else a sole instance.
                            val retained = instances.find { it.id == tokenStore.instanceId }
                            // singleOrNull gives null for zero or for two or more instances. So if
                            // the stored id 7 is gone and two instances remain, the screen stays
                            // on PICKER.
                            val chosen = retained ?: instances.singleOrNull()
                            if (chosen != null) {
                                // The pick is persisted so the next start can find it again
                                // through the stored-instance match.
                                tokenStore.instanceId = chosen.id
                                next = next.copy(screen = Screen.HOME, chosenInstanceId = chosen.id)
                            }
                        }
                        next
                    }
                }
                is ApiResult.HttpError -> {
                    // Only 401 ends the session. Any other status leaves the user signed in with a
                    // list error.
                    if (result.code == 401) {
                        endSession(LoginError.SessionExpired) // -> login + message
                    } else {
                        _uiState.update {
                            it.copy(instancesLoading = false, instancesError = ListError.SERVER)
                        }
                    }
                }
                is ApiResult.NetworkError -> _uiState.update {
                    it.copy(instancesLoading = false, instancesError = ListError.NETWORK)
                }
                is ApiResult.ParseError -> _uiState.update {
                    it.copy(instancesLoading = false, instancesError = ListError.SERVER)
                }
            }
        }
    }

    /** Picker tap. */
    fun chooseInstance(id: Long) {
        tokenStore.instanceId = id
        _uiState.update { it.copy(screen = Screen.HOME, chosenInstanceId = id) }
    }

    /** Home action: re-pick instance. */
    fun repickInstance() {
        _uiState.update { it.copy(screen = Screen.PICKER) }
        // Without autoAdvance the picker stays open even when there is a stored or single
        // instance.
        refreshInstances(autoAdvance = false)
    }

    fun openSetup() = _uiState.update { it.copy(screen = Screen.SETUP) }

    /** Navigates to Home and re-runs the update check. */
    fun openHome() {
        _uiState.update { it.copy(screen = Screen.HOME) }
        // The check runs again on every return to Home.
        checkForUpdate()
    }

    fun openSettings() = _uiState.update { it.copy(screen = Screen.SETTINGS) }

    fun openStats() = _uiState.update { it.copy(screen = Screen.STATS) }

    /** Return from a screen that just mutated instance state: reload the list. */
    fun onInstanceMutated() = refreshInstances(autoAdvance = false)

    /** Service lifecycle bookkeeping that belongs to the app layer. */
    fun setVpnDesired(desired: Boolean) {
        // Only a start clears the stop reason. A stop keeps any earlier reason.
        tokenStore.vpnDesired = desired
        if (desired) {
            // A user-initiated start acknowledges prior stops — clears the
            // one-shot revocation notice.
            tokenStore.lastStopReason = StopReason.NONE
            _uiState.update { it.copy(revokedNotice = false) }
        }
    }

    fun setFailClosed(failClosed: Boolean) {
        tokenStore.failClosed = failClosed
        _uiState.update { it.copy(failClosed = failClosed) }
    }

    /**
     * A null error shows login with no message.
     */
    fun logout() = endSession(loginError = null)

    /**
     * The single logout path (every 401 lands here). Stops the VPN, clears the
     * stored session, resets the UI state with a fresh sessionEpoch and shows
     * login with an optional inline message.
     */
    private fun endSession(loginError: LoginError?) {
        // The VPN is stopped before the stored session is cleared.
        stopVpn()
        tokenStore.clearSession()
        // The whole state is replaced rather than copied, so the instance list, screen and errors
        // all go back to defaults. sessionEpoch still moves up by one, so each ended session gets
        // a new value. failClosed is read after clearSession, so it shows whatever clearSession
        // left in the store.
        _uiState.value = AppUiState(
            loginError = loginError,
            failClosed = tokenStore.failClosed,
            sessionEpoch = _uiState.value.sessionEpoch + 1,
        )
    }

    /** Manual wiring of the view model's dependencies. */
    class Factory(context: Context) : ViewModelProvider.Factory {
        /**
         * The application context is kept so TokenStore and the stopVpn lambda hold no Activity.
         */
        private val appContext = context.applicationContext

        /**
         * The factory always builds an AppViewModel, whatever class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val tokenStore = TokenStore.create(appContext)
            return AppViewModel(
                tokenStore = tokenStore,
                api = ApiClient(BuildConfig.BASE_URL),
                stopVpn = { DnsVpnService.stop(appContext) },
                // installed version code and the update manifest location
                updateChecker = UpdateChecker(
                    tokenStore, BuildConfig.VERSION_CODE, BuildConfig.UPDATE_MANIFEST_URL,
                ),
            ) as T
        }
    }
}
