/*
 * Supplies identity-stable text lambdas whose string resources are resolved when composed; the
 * RowScope-receiver ones fit button content slots.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.obvifen.app.R

/**
 * Static slot content for [StatsScreen] buttons and the search field label.
 */
object ComposableSingletonsStatsScreen {

    /**
     * Uses the settings_back string, so editing that resource changes this label and any other use
     * of it.
     */
    val statsBackText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_back))
    }

    val statsRefreshText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stats_refresh))
    }

    val statsLoadMoreText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stats_load_more))
    }

    /**
     * Has no RowScope receiver, so it fits a plain () -> Unit slot such as a text field label.
     */
    val statsSearchText: @Composable () -> Unit = {
        Text(stringResource(R.string.stats_search))
    }

    val statsSearchGoText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.stats_search_go))
    }
}
