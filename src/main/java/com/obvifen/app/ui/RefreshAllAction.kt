package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel

/**
 * A bound reference to refreshAll.
 */
internal class RefreshAllAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAll()
    }
}
