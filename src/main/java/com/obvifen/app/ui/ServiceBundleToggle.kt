/*
 * Sends a switch's new state to the view model for a whole bundle, identified by its code.
 */
package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.ServiceBundle

internal class ServiceBundleToggle(
    private val vm: SettingsViewModel,
    private val bundle: ServiceBundle,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        vm.setServiceBundle(bundle.code, enabled)
    }
}
