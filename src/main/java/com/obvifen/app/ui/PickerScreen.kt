/*
 * Lists the account's instances under a top bar with refresh and log-out actions. All state is
 * hoisted, so the caller supplies the list, the loading flag, the error and the callbacks. The
 * body picks exactly one of four views, checked in order: a spinner, an error with a retry button,
 * an empty message, or a lazy list whose rows come from PickerItemContent. InstanceRow draws one
 * instance as a clickable row with a status badge and a divider.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obvifen.app.ListError
import com.obvifen.app.R
import com.obvifen.app.api.Instance

/** The account's instances; a tap chooses one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickerScreen(
    instances: List<Instance>,
    loading: Boolean,
    error: ListError?,
    onRefresh: () -> Unit,
    onChoose: (Instance) -> Unit,
    onLogout: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.picker_title)) },
                actions = {
                    IconButton(onClick = onRefresh, enabled = !loading) {
                        Icon(Icons.Filled.Refresh, stringResource(R.string.picker_refresh))
                    }
                    TextButton(onClick = onLogout) { Text(stringResource(R.string.home_logout)) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order decides overlaps: the spinner shows only while loading with nothing to show,
            // so a refresh over an existing list keeps the list. With loading true, two instances
            // and a NETWORK error, the error view still wins because it comes second.
            when {
                loading && instances.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error != null -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        stringResource(
                            if (error == ListError.NETWORK) R.string.picker_error_network else R.string.picker_error_server
                        ),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    Button(onClick = onRefresh) { Text(stringResource(R.string.picker_retry)) }
                }
                // Reached only with no error and not loading-while-empty, so an empty list here is
                // a real answer, not a pending one.
                instances.isEmpty() -> Text(
                    stringResource(R.string.picker_empty),
                    Modifier.align(Alignment.Center).padding(24.dp),
                    textAlign = TextAlign.Center,
                )
                else -> {
                    val content = PickerItemContent(instances, onChoose)
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keys come from each instance's id, which must be unique in the list
                        // because LazyColumn rejects duplicate keys. Stable keys also keep a row's
                        // state when the order changes.
                        items(
                            instances.size,
                            key = PickerItemKey({ it.id }, instances),
                            contentType = PickerItemContentType(PickerItemDefaultContentType, instances),
                        ) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}

/** One instance: its name and the enabled/disabled badge. */
@Composable
fun InstanceRow(instance: Instance, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded area reacts to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(instance.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // The badge is tinted with the primary color only for enabled instances.
        Text(
            stringResource(if (instance.enabled) R.string.picker_badge_enabled else R.string.picker_badge_disabled),
            style = MonoMetaTextStyle,
            color = if (instance.enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Drawn after every row, the last one included.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline)
}
