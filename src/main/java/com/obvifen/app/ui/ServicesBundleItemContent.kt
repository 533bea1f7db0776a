/*
 * Renders one service bundle as a switch row with its name and a formatted count of its services,
 * disabled while the state is busy. Flipping the switch calls the view model for the bundle
 * through a ServiceBundleToggle remembered per view model and bundle.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.obvifen.app.R
import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.ServiceBundle

internal class ServicesBundleItemContent(
    private val items: List<ServiceBundle>,
    private val state: SettingsUiState,
    private val vm: SettingsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val bundle: ServiceBundle = items[index]
        // This check is needed because all() is true for an empty list, so an empty bundle would
        // otherwise show as on.
        val hasServices: Boolean = bundle.services.isNotEmpty()
        // A bundle is on only when it has services and every one of them is enabled.
        val allEnabled = hasServices && bundle.services.all { state.servicePrefs[it] == true }
        val countLabel = stringResource(R.string.settings_services_bundle_count, bundle.services.size)
        val enabled = !state.busy
        val onToggle: (Boolean) -> Unit = remember(vm, bundle) { ServiceBundleToggle(vm, bundle) }
        SwitchRow(bundle.displayName, countLabel, allEnabled, enabled, onToggle)
    }
}
