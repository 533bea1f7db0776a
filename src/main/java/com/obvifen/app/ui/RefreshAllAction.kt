package com.obvifen.app.ui

import com.obvifen.app.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference to refreshAll. The receiver must be a SettingsViewModel, or invoke throws.
 */
internal class RefreshAllAction(receiver: Any) : FunctionReferenceImpl(
    0, receiver, SettingsViewModel::class.java, "refreshAll", "refreshAll()V", 0
), () -> Unit {
    override fun invoke() {
        (receiver as SettingsViewModel).refreshAll()
    }
}
