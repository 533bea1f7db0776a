/*
 * Builds one row of a lazy list of allow rules, chosen by index, that shows the rule's domain and
 * deletes by rule id.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obvifen.app.R
import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.AllowRule

internal class AllowItemContent (

    private val items: List<AllowRule>,

    private val state: SettingsUiState,

    private val vm: SettingsViewModel) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rule: AllowRule = items[index]
        // Meta text is shown only when includeSubdomains is set and is null otherwise. The row is
        // disabled while state.busy is true.
        DeletableRow(
            primary = rule.domain,
            meta = if (rule.includeSubdomains) stringResource(R.string.settings_incl_subdomains) else null,
            enabled = !state.busy,
            onDelete = { vm.deleteAllowRule(rule.id) }
        )
    }
}
