package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel

/**
 * A bound reference to refreshAll. The receiver must be a SettingsViewModel, or invoke throws.
 */
internal class RefreshAllAction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as SettingsViewModel).refreshAll()
    }
}
