/*
 * Builds one row of a lazy list of block rules, chosen by index, and passes the domain, a meta
 * line and a delete-by-id callback to DeletableRow.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obvifen.app.R
import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.BlockRule

internal class BlockItemContent (

    private val items: List<BlockRule>,

    private val state: SettingsUiState,

    private val vm: SettingsViewModel) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rule: BlockRule = items[index]
        // ruleKind and the subdomain label are joined with " · " after nulls are skipped. A rule
        // with a kind but no subdomains shows only the kind, and if neither is present meta is
        // null.
        DeletableRow(
            primary = rule.domain,
            meta = listOfNotNull<String>(
                rule.ruleKind,
                if (rule.includeSubdomains) stringResource(R.string.settings_incl_subdomains) else null
            )
                .joinToString(" · ")
                .ifBlank { null },
            enabled = !state.busy,
            onDelete = { vm.deleteBlockRule(rule.id) }
        )
    }
}
