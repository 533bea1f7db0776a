/*
 * Sends a switch's new state to the view model for one service, identified by its code.
 */
package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.ServiceEntry

internal class ServiceToggle(
    private val vm: SettingsViewModel,
    private val svc: ServiceEntry,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setService(svc.code, enabled)
    }
}
