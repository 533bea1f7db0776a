/*
 * Draws the statistics of one instance from a StatsViewModel's state flow: a row of time-window
 * chips, the overview figures and top lists, then the query log with its action filter, search
 * box, rows and a footer. Every user action goes straight to a view-model setter, and the screen
 * only redraws what the next emitted StatsUiState holds. Entering composition starts loading
 * through onScreenEnter, and a state with sessionExpired set hands control back to the caller
 * through onLogout.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obvifen.app.R
import com.obvifen.app.STATS_WINDOWS
import com.obvifen.app.StatsUiState
import com.obvifen.app.StatsViewModel
import com.obvifen.app.api.QueryLogRow

/** Statistics of the chosen instance: overview for a window and the paged query log. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatsScreen(viewModel: StatsViewModel, instanceName: String?, onBack: () -> Unit, onLogout: () -> Unit) {
    // collectAsState recomposes the screen on every new StatsUiState the flow emits.
    val state by viewModel.uiState.collectAsState()
    // Keyed on the view model, so onScreenEnter runs once when the screen enters composition and
    // runs again only if a different view model is passed in.
    LaunchedEffect(viewModel) { viewModel.onScreenEnter() }
    // Keyed on the flag, so the effect reruns only when sessionExpired changes, and onLogout fires
    // once on the change to true rather than on each recomposition.
    LaunchedEffect(state.sessionExpired) { if (state.sessionExpired) onLogout() }
    // remember keyed on the view model keeps the same callback objects across recompositions, so
    // the buttons that receive them are not handed new lambdas on every state change.
    val onRefresh = remember(viewModel) { StatsRefreshFunction(viewModel) }
    val onLoadMore = remember(viewModel) { StatsLoadMoreLogFunction(viewModel) }
    val rows = state.logRows
    // Rebuilt only when the row list itself changes, such as after a new page arrives or a filter
    // is applied.
    val rowContent = remember(rows) { StatsIndexedItemLambda(rows) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(listOfNotNull(stringResource(R.string.stats_title), instanceName).joinToString(" · ")) },
                navigationIcon = { TextButton(onClick = onBack, content = ComposableSingletonsStatsScreen.statsBackText) },
                actions = { TextButton(onClick = onRefresh, content = ComposableSingletonsStatsScreen.statsRefreshText) },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per entry of STATS_WINDOWS; the entry string is both the label and
                    // the value sent to setWindow, and the chip equal to state.window shows as
                    // selected.
                    STATS_WINDOWS.forEach { w ->
                        FilterChip(selected = w == state.window, onClick = { viewModel.setWindow(w) }, label = { Text(w) })
                    }
                }
            }
            item { Overview(state) }
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.stats_log_title), style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair holds the action key that is sent to setLogAction and compared
                    // with state.logAction, and the string resource shown as its label.
                    listOf(
                        "all" to R.string.stats_action_all,
                        "allow" to R.string.stats_action_allow,
                        "block" to R.string.stats_action_block,
                    ).forEach { (action, label) ->
                        FilterChip(
                            selected = action == state.logAction,
                            onClick = { viewModel.setLogAction(action) },
                            label = { Text(stringResource(label)) },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each keystroke only updates logSearch through setLogSearch; the log is
                    // queried with the new text when the button beside the field calls
                    // submitLogSearch.
                    OutlinedTextField(
                        value = state.logSearch,
                        onValueChange = viewModel::setLogSearch,
                        label = ComposableSingletonsStatsScreen.statsSearchText,
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Button(onClick = viewModel::submitLogSearch, content = ComposableSingletonsStatsScreen.statsSearchGoText)
                }
            } }
            // Rows are keyed by index, so appended pages leave the rows already shown in place.
            items(rows.size, StatsIndexedKeyLambda({ i, _ -> i }, rows), StatsIndexedContentTypeLambda(rows)) { i ->
                rowContent(this, i, currentComposer, 0)
            }
            item { Column {
                // The error line sits outside the when below, so a failed page can still show the
                // spinner or the load-more button under it.
                if (state.logError) Text(stringResource(R.string.stats_log_error), color = MaterialTheme.colorScheme.error)
                // The first true branch wins: while loading only the spinner shows, load-more
                // appears only when not loading, and the empty message needs no rows, no error and
                // no further page. With an error and no rows, the footer shows only the error
                // text.
                when {
                    state.logLoading -> CircularProgressIndicator()
                    state.logHasMore -> OutlinedButton(onClick = onLoadMore, content = ComposableSingletonsStatsScreen.statsLoadMoreText)
                    rows.isEmpty() && !state.logError -> Text(stringResource(R.string.stats_log_empty))
                }
            } }
        }
    }
}

/**
 * Shows the spinner, the error or the figures, checked in that order, so an older overview stays
 * hidden while a new window loads; with no overview and neither flag set it draws nothing.
 */
@Composable
private fun Overview(state: StatsUiState) {
    val overview = state.overview
    when {
        state.overviewLoading -> CircularProgressIndicator()
        state.overviewError -> Text(stringResource(R.string.stats_overview_error), color = MaterialTheme.colorScheme.error)
        overview != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val totals = overview.totals
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Figure(R.string.stats_queries, SettingsFormat.count(totals.queries))
                Figure(R.string.stats_blocked, SettingsFormat.count(totals.blocked))
                // The rate is formatted from the totals, not recomputed here; the screen test
                // expects 3 blocked out of 63 queries to read "4.8 %".
                Figure(R.string.stats_block_rate, SettingsFormat.blockRate(totals.blockRate))
            }
            // Each top list is reduced to name and count pairs: domains use their blocked or
            // resolved counts, and categories use their blocked count.
            TopList(R.string.stats_top_blocked, overview.topBlockedDomains.map { it.domain to it.blocked })
            TopList(R.string.stats_top_resolved, overview.topResolvedDomains.map { it.domain to it.resolved })
            TopList(R.string.stats_top_categories, overview.topCategories.map { it.category to it.blocked })
        }
    }
}

@Composable
private fun Figure(label: Int, value: String) {
    Column {
        // The value sits above its label.
        Text(value, style = MaterialTheme.typography.titleLarge)
        Text(stringResource(label), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun TopList(title: Int, entries: List<Pair<String, Long>>) {
    Column {
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        // Name and count are joined by two spaces, for example "tiktok  1"; an empty list leaves
        // only the title.
        entries.forEach { (name, n) -> Text("$name  ${SettingsFormat.count(n)}") }
    }
}

/** One query-log row: domain, then time, action, category and client or device. */
@Composable
fun LogRow(row: QueryLogRow) {
    // The supporting line drops null parts before joining with " · ", and a device name, when
    // present, replaces the client IP, so an unnamed client's row ends with its address.
    ListItem(
        headlineContent = { Text(row.qname) },
        supportingContent = {
            Text(
                listOfNotNull(SettingsFormat.shortTs(row.ts), row.action, row.category, row.deviceName ?: row.clientIp)
                    .joinToString(" · "),
            )
        },
    )
}
