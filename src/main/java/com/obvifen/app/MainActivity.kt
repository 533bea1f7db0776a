/*
 * Hosts the whole Compose UI in one activity and routes it from a single state stream.
 * MainActivity obtains an activity-scoped AppViewModel and hands it to App. App collects that
 * ViewModel's uiState and picks one screen by its screen field. Each branch passes plain state
 * values plus callbacks into the ViewModel, so all navigation and session changes flow back
 * through AppViewModel. The settings and stats screens also get their own ViewModels, keyed by
 * instance and session.
 */
package com.obvifen.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obvifen.app.api.Instance
import com.obvifen.app.ui.HomeScreen
import com.obvifen.app.ui.LoginScreen
import com.obvifen.app.ui.ObvifenTheme
import com.obvifen.app.ui.PickerScreen
import com.obvifen.app.ui.SettingsScreen
import com.obvifen.app.ui.SetupScreen
import com.obvifen.app.ui.StatsScreen

/**
 * Single hosting activity; shows the Compose [App].
 */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels delegate creates the ViewModel lazily on first access and keeps it across
     * configuration changes such as rotation; the factory gets this activity only when a new
     * instance is needed.
     */
    private val viewModel: AppViewModel by viewModels { AppViewModel.Factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ObvifenTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    App(viewModel = viewModel)
                }
            }
        }
    }
}

/**
 * Screen switch. Each branch reads only the state fields its screen renders, and callbacks are
 * `remember`ed per [viewModel] so they stay stable across recompositions.
 */
@Composable
fun App(viewModel: AppViewModel) {
    // collectAsState without an initial value reads the flow's current value, and every new
    // emission recomposes App, which re-runs the when below with the new screen.
    val uiState by viewModel.uiState.collectAsState()
    when (uiState.screen) {
        Screen.LOGIN -> {
            val loginInProgress = uiState.loginInProgress
            val loginError = uiState.loginError
            val onLogin = remember(viewModel) { viewModel::login }
            LoginScreen(loginInProgress, loginError, onLogin)
        }
        Screen.PICKER -> {
            val instances = uiState.instances
            val instancesLoading = uiState.instancesLoading
            val instancesError = uiState.instancesError
            // Wrapped in a lambda so the screen gets a no-argument callback while refreshInstances
            // still receives its boolean argument.
            val onRefresh = remember(viewModel) { { viewModel.refreshInstances(false) } }
            // The picker reports a whole Instance, but the ViewModel is told only its id, which
            // becomes chosenInstanceId.
            val onChoose = remember(viewModel) { { instance: Instance -> viewModel.chooseInstance(instance.id) } }
            val onLogout = remember(viewModel) { viewModel::logout }
            PickerScreen(instances, instancesLoading, instancesError, onRefresh, onChoose, onLogout)
        }
        Screen.HOME -> {
            // Derived on each read: it is null when chosenInstanceId is null or when no instance
            // in the current list has that id, so HomeScreen must cope with null.
            val chosenInstance = uiState.chosenInstance
            val failClosed = uiState.failClosed
            val revokedNotice = uiState.revokedNotice
            val updateNotice = uiState.updateNotice
            val onOpenSetup = remember(viewModel) { viewModel::openSetup }
            val onOpenSettings = remember(viewModel) { viewModel::openSettings }
            val onOpenStats = remember(viewModel) { viewModel::openStats }
            val onRepick = remember(viewModel) { viewModel::repickInstance }
            val onLogout = remember(viewModel) { viewModel::logout }
            val onVpnDesired = remember(viewModel) { viewModel::setVpnDesired }
            val onFailClosed = remember(viewModel) { viewModel::setFailClosed }
            HomeScreen(
                chosenInstance,
                failClosed,
                revokedNotice,
                updateNotice,
                onOpenSetup,
                onOpenSettings,
                onOpenStats,
                onRepick,
                onLogout,
                onVpnDesired,
                onFailClosed,
            )
        }
        Screen.SETUP -> {
            val chosenInstance = uiState.chosenInstance
            // Passed so the setup screen can show progress while the refresh it triggers is
            // running.
            val instancesLoading = uiState.instancesLoading
            val onRefresh = remember(viewModel) { { viewModel.refreshInstances(false) } }
            val onHome = remember(viewModel) { viewModel::openHome }
            val onRepick = remember(viewModel) { viewModel::repickInstance }
            val onLogout = remember(viewModel) { viewModel::logout }
            SetupScreen(chosenInstance, instancesLoading, onRefresh, onHome, onRepick, onLogout)
        }
        Screen.SETTINGS -> {
            // The ViewModel key includes the instance id and session epoch, so a new instance or a new
            // session gets a fresh SettingsViewModel instead of reusing the old one.
            val chosenInstanceId = uiState.chosenInstanceId
            // The null check also smart-casts chosenInstanceId to Long for the key and factory
            // below.
            if (chosenInstanceId == null) {
                // No instance chosen: go back to home from an effect rather than during composition.
                LaunchedEffect(Unit) { viewModel.openHome() }
            } else {
                val sessionEpoch = uiState.sessionEpoch
                // viewModel() looks up the key in the current ViewModelStoreOwner and calls the
                // factory only when nothing is stored under it; for instance 7 in session 2 the
                // key is "settings-7-s2".
                val settingsModel: SettingsViewModel = viewModel(
                    key = "settings-$chosenInstanceId-s$sessionEpoch",
                    factory = SettingsViewModel.Factory(LocalContext.current, chosenInstanceId),
                )
                // The ViewModel is told about the mutation before navigating home, so both updates
                // are in place when the home screen is composed.
                val onInstanceMutated = remember(viewModel) {
                    {
                        viewModel.onInstanceMutated()
                        viewModel.openHome()
                    }
                }
                val onSettingsLogout = remember(viewModel) { viewModel::logout }
                SettingsScreen(settingsModel, onInstanceMutated, onSettingsLogout)
            }
        }
        Screen.STATS -> {
            // Unlike settings, this branch has no null check, so a null id still builds a key such
            // as "stats-null-s0" and the factory receives null.
            val chosenInstanceId = uiState.chosenInstanceId
            val sessionEpoch = uiState.sessionEpoch
            // Keyed like the settings ViewModel above.
            val statsModel: StatsViewModel = viewModel(
                key = "stats-$chosenInstanceId-s$sessionEpoch",
                factory = StatsViewModel.Factory(LocalContext.current, chosenInstanceId),
            )
            // The name is null when no instance is chosen or the chosen id is missing from the
            // loaded list.
            val chosenName = uiState.chosenInstance?.name
            val onHome = remember(viewModel) { viewModel::openHome }
            val onStatsLogout = remember(viewModel) { viewModel::logout }
            StatsScreen(statsModel, chosenName, onHome, onStatsLogout)
        }
    }
}
