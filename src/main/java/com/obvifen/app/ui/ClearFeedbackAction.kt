package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel

/**
 * A bound reference to clearFeedback. The receiver must be a SettingsViewModel, or invoke throws
 * ClassCastException.
 */
internal class ClearFeedbackAction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (receiver as SettingsViewModel).clearFeedback()
    }
}
