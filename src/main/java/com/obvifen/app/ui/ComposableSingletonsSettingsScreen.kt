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

/**
 * Each val holds one content lambda, created once with this object, so every use passes the same
 * instance instead of a new lambda on each recomposition. None capture state. Each looks up its
 * text through stringResource when it runs, so a locale or configuration change still shows.
 */
internal object ComposableSingletonsSettingsScreen {
  /**
   * The RowScope receiver means this can only be passed where row content is expected, such as a
   * button's content slot.
   */
  internal val `lambda$_71401568`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_dismiss))
  }

  /**
   * No receiver, so this fits slots typed as plain () -> Unit and cannot be swapped with the
   * RowScope variants.
   */
  internal val `lambda$619935161`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_blocklist_import))
  }

  internal val `lambda$657470722`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_save))
  }

  internal val `lambda$_898555944`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_retry))
  }

  internal val `lambda$_1018693594`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_back))
  }

  /**
   * settings_add is shown by five separate vals. Changing one leaves the rest as they are, so a
   * label change must be made in each place it should apply.
   */
  internal val `lambda$1090335403`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val `lambda$_1176586994`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val `lambda$_1208502620`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_blocklist_export))
  }

  internal val `lambda$1388457499`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_blocklist_import))
  }

  internal val `lambda$1438069968`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_override_domain))
  }

  internal val `lambda$1462922676`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_override_value))
  }

  /**
   * Four vals show settings_close in the same way.
   */
  internal val `lambda$_1468399202`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }

  internal val `lambda$_1571403805`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_block_ipv6))
  }

  internal val `lambda$1607399334`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val `lambda$1822137672`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_token_rotate_confirm))
  }

  internal val `lambda$828516816`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_pause_resume))
  }

  internal val `lambda$971808605`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_copy))
  }

  internal val `lambda$_986201375`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  /**
   * The LazyItemScope receiver limits this to lazy list item content. The 8 dp vertical padding
   * and titleSmall style mark it as a heading, unlike the plain labels.
   */
  internal val `lambda$_1007729053`: @Composable() (LazyItemScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.settings_services_bundles), modifier = Modifier.padding(
        vertical = 8.dp), style = MaterialTheme.typography.titleSmall)
  }

  internal val `lambda$_1061585441`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }

  internal val `lambda$1455794220`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_block_ipv4))
  }

  internal val `lambda$_1610875352`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_schedules_add))
  }

  internal val `lambda$1815949432`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_token_rotate))
  }

  internal val `lambda$2052355443`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_add))
  }

  internal val `lambda$_2087247651`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_schedule_start))
  }

  internal val `lambda$_2099889069`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_delete))
  }

  internal val `lambda$2142073160`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_import_paste))
  }

  internal val `lambda$266447164`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_import_dry_run))
  }

  /**
   * Same text as the RowScope val above but with no receiver. Neither can stand in for the other.
   */
  internal val `lambda$290664865`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_token_rotate))
  }

  internal val `lambda$_76914734`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_blocklist_export))
  }

  internal val `lambda$412752227`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }

  internal val `lambda$524774996`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_schedule_end))
  }

  internal val `lambda$_554338040`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_schedules_add))
  }

  internal val `lambda$590178853`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_access_cidr))
  }

  internal val `lambda$_943559419`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_delete))
  }

  internal val `lambda$181516046`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_access_label))
  }

  internal val `lambda$1327555749`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_import_commit))
  }

  internal val `lambda$_1519238720`: @Composable() (() -> Unit) = {
      Text(stringResource(id = R.string.settings_token_rotate_warning))
  }

  internal val `lambda$_1797669498`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(id = R.string.settings_close))
  }
}
