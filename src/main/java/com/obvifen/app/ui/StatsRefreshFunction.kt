package com.obvifen.app.ui

import com.obvifen.app.StatsViewModel

/** [StatsScreen.kt] Calls refresh on the view model. */
class StatsRefreshFunction(private val viewModel: StatsViewModel) : () -> Unit {
    /**
     * Each call starts a refresh; nothing here filters repeated calls.
     */
    override fun invoke() {
        viewModel.refresh()
    }
}
