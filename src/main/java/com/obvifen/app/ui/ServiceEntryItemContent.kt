/*
 * Renders one service as a switch row, disabled while the state is busy. Toggling reaches the view
 * model through a ServiceToggle remembered per view model and service.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.ServiceEntry

internal class ServiceEntryItemContent(
    private val items: List<ServiceEntry>,
    private val state: SettingsUiState,
    private val vm: SettingsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val svc: ServiceEntry = items[index]
        // A missing or false entry leaves the switch unchecked.
        val checked = state.servicePrefs.get(svc.code) == true
        val enabled = !state.busy
        val onToggle: (Boolean) -> Unit = remember(vm, svc) { ServiceToggle(vm, svc) }
        SwitchRow(svc.displayName, null, checked, enabled, onToggle)
    }
}
