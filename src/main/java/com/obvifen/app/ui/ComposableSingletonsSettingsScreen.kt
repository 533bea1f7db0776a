/*
 * Holds the fixed texts that the settings screen passes into composable slots, as lambdas created
 * once when the object first loads and then reused on every composition. Each entry calls
 * stringResource, so the string is looked up at composition time and follows the current
 * configuration. The lambda's receiver decides where an entry fits. RowScope entries go in
 * row-scoped content such as button bodies, plain entries go in label or title slots, and the one
 * LazyItemScope entry goes inside a lazy list item. Several entries share a string resource but
 * remain separate values.
 */
package com.obvifen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obvifen.app.R

internal object ComposableSingletonsSettingsScreen {
  /**
   * The RowScope receiver lets this fit a slot typed RowScope.() -> Unit, as Material3 button
   * content is. The body never uses the receiver.
   */
  internal val dismissText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_dismiss))
  }

  /**
   * This uses settings_blocklist_import, the same resource as importBlocklistText, but in the
   * receiver-less form for title or label slots.
   */
  internal val importTitle: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_blocklist_import))
  }

  internal val saveText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_save))
  }

  internal val retryText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_retry))
  }

  internal val backText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_back))
  }

  /**
   * settings_add is shared by five entries: blocklistAddText, allowlistAddText, overrideAddText,
   * geoAddText and accessAddText. Editing that resource changes all five buttons, while pointing
   * one entry at a new resource changes only that one.
   */
  internal val blocklistAddText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val allowlistAddText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val exportTitle: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_blocklist_export))
  }

  internal val importBlocklistText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_blocklist_import))
  }

  internal val overrideDomainLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_override_domain))
  }

  internal val overrideValueLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_override_value))
  }

  /**
   * settings_close is shared by four entries: importCloseText, importReportCloseText,
   * exportCloseText and rotateCancelText.
   */
  internal val importCloseText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }

  internal val blockIpv6Label: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_block_ipv6))
  }

  internal val overrideAddText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val rotateConfirmText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_token_rotate_confirm))
  }

  internal val resumeText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_pause_resume))
  }

  internal val copyText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_copy))
  }

  internal val geoAddText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  /**
   * This is the only entry with a LazyItemScope receiver, so it can only be passed where lazy list
   * item content is expected. Its 8.dp vertical padding spaces it from neighbouring rows, and it
   * reads titleSmall from MaterialTheme during composition, so it follows the enclosing theme.
   */
  internal val bundlesHeading: @Composable() (LazyItemScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.settings_services_bundles), modifier = Modifier.padding(
        vertical = 8.dp), style = MaterialTheme.typography.titleSmall)
  }

  internal val importReportCloseText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }

  internal val blockIpv4Label: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_block_ipv4))
  }

  internal val scheduleAddTitle: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_schedules_add))
  }

  internal val rotateText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_token_rotate))
  }

  internal val accessAddText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val scheduleStartLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_schedule_start))
  }

  /**
   * settings_delete is also used by scheduleDeleteText.
   */
  internal val deleteText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_delete))
  }

  internal val importPasteLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_import_paste))
  }

  internal val dryRunText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_import_dry_run))
  }

  /**
   * Same text as [rotateText] but with no receiver. Neither can stand in for the other.
   */
  internal val rotateTitle: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_token_rotate))
  }

  internal val exportBlocklistText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_blocklist_export))
  }

  internal val exportCloseText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }

  internal val scheduleEndLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_schedule_end))
  }

  internal val scheduleAddText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_schedules_add))
  }

  internal val accessCidrLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_access_cidr))
  }

  internal val scheduleDeleteText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_delete))
  }

  internal val accessNameLabel: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_access_label))
  }

  internal val importCommitText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_import_commit))
  }

  /**
   * This has no receiver, so it fits slots typed () -> Unit.
   */
  internal val rotateWarning: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_token_rotate_warning))
  }

  /**
   * Despite its name, this shows the settings_close text rather than a separate cancel resource.
   */
  internal val rotateCancelText: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }
}
