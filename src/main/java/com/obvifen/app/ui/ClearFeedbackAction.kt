package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference to clearFeedback. The receiver must be a SettingsViewModel, or invoke throws
 * ClassCastException.
 */
internal class ClearFeedbackAction(receiver: Any) : FunctionReferenceImpl(
    0, receiver, SettingsViewModel::class.java, "clearFeedback", "clearFeedback()V", 0
), () -> Unit {
    override fun invoke() {
        (receiver as SettingsViewModel).clearFeedback()
    }
}
