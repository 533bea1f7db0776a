package com.obvifen.app.ui

import com.obvifen.app.StatsViewModel

/** [StatsScreen.kt] Calls loadMoreLog on the view model. */
class StatsLoadMoreLogFunction(private val viewModel: StatsViewModel) : () -> Unit {
    /**
     * Each call asks for more log rows; nothing here filters repeated calls.
     */
    override fun invoke() {
        viewModel.loadMoreLog()
    }
}
