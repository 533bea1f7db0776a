/*
 * Wraps the view model's clearFeedback call as a reusable no-argument function object.
 */
package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel

/**
 * A bound reference to clearFeedback.
 */
internal class ClearFeedbackAction(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearFeedback()
    }
}
