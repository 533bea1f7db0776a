/*
 * Builds one row of a lazy list of whitelisted IPs by picking the entry at the given index from
 * the captured items, then hands its CIDR, a meta line and a delete callback to DeletableRow.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obvifen.app.R
import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.WhitelistedIp

internal class AccessItemContent (

    private val items: List<WhitelistedIp>,

    private val state: SettingsUiState,

    private val vm: SettingsViewModel) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ip: WhitelistedIp = items[index]
        val lastSeen: String? = ip.lastSeen
        // Nulls are dropped before joining, so a label "Office" with no lastSeen gives "Office".
        // If both are missing, or only an empty label is left, the blank result becomes null.
        val meta: String? = listOfNotNull<String>(
            ip.label,
            if (lastSeen == null) null else stringResource(
                R.string.settings_access_last_seen,
                SettingsFormat.shortTs(lastSeen)
            )
        ).joinToString(" · ")
            .ifBlank { null }
        DeletableRow(
            primary = ip.cidr,
            meta = meta,
            enabled = !state.busy,
            onDelete = { vm.deleteWhitelistedIp(ip.id) }
        )
    }
}
