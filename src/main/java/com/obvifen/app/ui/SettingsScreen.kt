/*
 * Shows and edits one instance's settings, reading everything from the SettingsViewModel's uiState
 * and sending changes through its methods. It starts as a hub listing each SettingsSection;
 * opening one sets the saved open value and swaps the hub for that section's view. The system back
 * gesture and the top bar's back button both close an open section, and only from the hub does
 * that button call onInstanceMutated. Forms keep their input in local remembered state and are
 * disabled while state.busy is true. Errors and notices go to a snackbar, and an expired session
 * triggers onLogout.
 */
package com.obvifen.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.obvifen.app.R
import com.obvifen.app.SettingsUiState
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.api.Instance
import com.obvifen.app.api.InstancePatch
import com.obvifen.app.api.PauseResponse
import com.obvifen.app.api.ScheduleAdd
import com.obvifen.app.api.ServiceBundle
import com.obvifen.app.api.WhitelistedIp
import com.obvifen.app.api.AllowRule
import com.obvifen.app.api.BlockRule
import com.obvifen.app.api.ServiceEntry
import com.obvifen.app.ui.ComposableSingletonsSettingsScreen as CS

/** Titles of the [SettingsSection]s, in their order. */
private val SECTION_TITLES = listOf(
    R.string.settings_pause, R.string.settings_general, R.string.settings_categories, R.string.settings_services,
    R.string.settings_blocklist, R.string.settings_allowlist, R.string.settings_overrides, R.string.settings_geo,
    R.string.settings_schedules, R.string.settings_access, R.string.settings_token,
)

/** The chosen instance's settings: a hub of the [SettingsSection]s, each opening its own view. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onInstanceMutated: () -> Unit, onLogout: () -> Unit) {
    // collectAsState subscribes to the StateFlow for as long as this composable is shown; each new
    // state recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    // Null means the hub. rememberSaveable keeps the open section across rotation and recreation,
    // which works because enum values are serializable.
    var open by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    // Keyed on the flag, the effect reruns each time it changes and calls onLogout only when it
    // has become true.
    LaunchedEffect(state.sessionExpired) { if (state.sessionExpired) onLogout() }
    // Enabled only while a section is open, so at the hub the back gesture passes on to the next
    // handler.
    BackHandler(open != null) { open = null }
    // Both actions are remembered per view model, so recomposition reuses the same objects, and
    // new ones are made only if the view model changes.
    val onClear = remember(viewModel) { ClearFeedbackAction(viewModel) }
    val onRetry = remember(viewModel) { RefreshAllAction(viewModel) }
    // Shows at most one message, by priority: plan gating first (using the view model's text or a
    // default), then network failure, then any other action error, then the token-rotated notice.
    // With actionErrorNetwork true and actionError set, the network string wins; with planGated
    // also true, actionError is shown.
    val feedback = when {
        state.planGated -> state.actionError ?: stringResource(R.string.settings_plan_required_default)
        state.actionErrorNetwork -> stringResource(R.string.settings_network_error)
        state.actionError != null -> state.actionError
        state.tokenRotated -> stringResource(R.string.settings_token_rotated)
        else -> null
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // SECTION_TITLES is indexed by the section's ordinal, so its entries must
                        // follow the enum's order; with nothing open the generic title shows.
                        Text(stringResource(open?.let { SECTION_TITLES[it.ordinal] } ?: R.string.settings_title))
                        // The instance's name appears as a subtitle once it has loaded.
                        state.instance?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
                    }
                },
                navigationIcon = {
                    TextButton(onClick = { if (open != null) open = null else onInstanceMutated() }, content = CS.backText)
                },
            )
        },
        bottomBar = {
            feedback?.let {
                // The snackbar is part of the bottom bar, so it stays until feedback turns null
                // rather than timing out.
                Snackbar(Modifier.padding(8.dp), action = { TextButton(onClick = onClear, content = CS.dismissText) }) { Text(it) }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copied to a local because a delegated var cannot be smart-cast, and the else branch
            // needs a non-null section.
            val section = open
            // A failed load outranks everything. Then a missing instance shows a spinner, so the
            // hub and sections render only with an instance present.
            when {
                state.loadFailed -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.settings_load_failed))
                    // Retry is disabled while a reload is still running.
                    Button(onClick = onRetry, enabled = !state.loading, content = CS.retryText)
                }
                state.instance == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                section == null -> Hub(state) { open = it }
                else -> SectionView(section, state, viewModel)
            }
        }
    }
}

@Composable
private fun Hub(state: SettingsUiState, onOpen: (SettingsSection) -> Unit) {
    // Kept only when the pause response says paused, so an unpaused response falls back to the
    // hint below.
    val pause = state.pause?.takeIf { it.paused }
    // Builds one triple per section in enum order: the section, its title resource, and a subtitle
    // that only PAUSE, GEO, ACCESS and TOKEN get.
    val items = SettingsSection.entries.map { s ->
        Triple(
            s, SECTION_TITLES[s.ordinal],
            when (s) {
                SettingsSection.PAUSE -> if (pause != null) {
                    // A missing pause state counts as zero seconds left.
                    stringResource(R.string.settings_pause_active_short, SettingsFormat.secondsLeft(pause.state?.secondsLeft ?: 0))
                } else stringResource(R.string.settings_pause_hint)
                SettingsSection.GEO -> stringResource(R.string.settings_geo_hint)
                SettingsSection.ACCESS -> stringResource(R.string.settings_access_hint)
                SettingsSection.TOKEN -> stringResource(R.string.settings_token_hint)
                else -> null
            },
        )
    }
    val content = SectionHubItemContent(items, onOpen)
    LazyColumn(Modifier.fillMaxSize()) {
        // Each row's key is the section itself, taken from the triple's first element; the content
        // type lambda returns null for every row.
        items(items.size, SectionHubKeyLambda({ (it as Triple<*, *, *>).first!! }, items), SectionHubTypeLambda({ null }, items)) { i ->
            content(this, i)
        }
    }
}

@Composable
private fun SectionView(section: SettingsSection, state: SettingsUiState, vm: SettingsViewModel) {
    val busy = state.busy
    // Returns without drawing if the instance is gone; SettingsScreen only calls here once it is
    // loaded.
    val inst = state.instance ?: return
    val clipboard = LocalClipboardManager.current
    // Plain remember, not saveable: the import panel and the rotate prompt close on rotation and
    // whenever the section view leaves the screen.
    var showImport by remember { mutableStateOf(false) }
    var confirmRotate by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (section) {
            // Without a pause response, a default PauseResponse is drawn.
            SettingsSection.PAUSE -> item { PauseView(state.pause ?: PauseResponse(), busy, vm) }
            SettingsSection.GENERAL -> item { GeneralView(inst, busy, vm) }
            // A category whose code is missing from categoryPrefs shows as off; each toggle calls
            // setCategory with the new value.
            SettingsSection.CATEGORIES -> items(state.categories) { c ->
                SwitchRow(c.displayName, c.description, state.categoryPrefs[c.code] == true, !busy) { vm.setCategory(c.code, it) }
            }
            SettingsSection.SERVICES -> {
                val bundles = state.bundles
                val bundleContent = ServicesBundleItemContent(bundles, state, vm)
                item(content = CS.bundlesHeading)
                // Bundles are keyed by their code, under a fixed heading.
                items(bundles.size, ServicesBundleKeyLambda({ (it as ServiceBundle).code }, bundles), ServicesBundleTypeLambda(ServicesBundleNoContentType, bundles)) { i ->
                    bundleContent(this, i)
                }
                val services = state.services
                val serviceContent = ServiceEntryItemContent(services, state, vm)
                item { Text(stringResource(R.string.settings_services_other), Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleSmall) }
                // Other services are keyed by their code too, listed after the bundles in the same
                // column.
                items(services.size, ServiceEntryKeyLambda({ (it as ServiceEntry).code }, services), ServiceEntryTypeLambda(ServiceEntryNoContentType, services)) { i ->
                    serviceContent(this, i)
                }
            }
            SettingsSection.BLOCKLIST -> {
                item {
                    Column {
                        // addBlockRule receives the trimmed domain and the include-subdomains flag
                        // through AddDomainForm's onAdd.
                        AddDomainForm(R.string.settings_blocklist_add_label, CS.blocklistAddText, busy, vm::addBlockRule)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { showImport = true }, enabled = !busy, content = CS.importBlocklistText)
                            OutlinedButton(onClick = vm::exportBlocklist, enabled = !busy, content = CS.exportBlocklistText)
                        }
                    }
                }
                // The import panel appears only after the Import button is pressed; its close
                // action hides it again.
                if (showImport) item { ImportView(busy, vm) { showImport = false } }
                state.importReport?.let { report ->
                    item {
                        Column {
                            Label(R.string.settings_import_report)
                            // The done line is shown only for a real import, not a dry run.
                            if (!report.dryRun) Text(stringResource(R.string.settings_import_done))
                            // Counts print as key: number; rejected lines then warnings follow,
                            // each showing its line number, input and reason.
                            report.counts.forEach { (k, n) -> Text("$k: $n") }
                            (report.rejected + report.warnings).forEach { l -> Text("${l.line}: ${l.input} · ${l.reason}", style = MonoMetaTextStyle) }
                            // listOfNotNull drops whichever of error and message is absent.
                            listOfNotNull(report.error, report.message).forEach { Text(it, color = MaterialTheme.colorScheme.error) }
                            TextButton(onClick = vm::dismissImportReport, content = CS.importReportCloseText)
                        }
                    }
                }
                state.exportText?.let { text ->
                    item {
                        Column {
                            CS.exportTitle()
                            Text(text, style = MonoMetaTextStyle)
                            Row {
                                // Copies the whole export text to the clipboard as one string.
                                TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }, content = CS.copyText)
                                TextButton(onClick = vm::dismissExport, content = CS.exportCloseText)
                            }
                        }
                    }
                }
                val rows = state.blocklist
                val content = BlockItemContent(rows, state, vm)
                // Block rules are keyed by id and drawn below the forms, the import panel, the
                // report and the export.
                items(rows.size, BlockItemKeyAt({ (it as BlockRule).id }, rows), BlockItemContentTypeAt(BlockItemDefaultContentType, rows)) { i -> content(this, i) }
            }
            SettingsSection.ALLOWLIST -> {
                item { AddDomainForm(R.string.settings_allowlist_add_label, CS.allowlistAddText, busy, vm::addAllowRule) }
                val rows = state.allowlist
                val content = AllowItemContent(rows, state, vm)
                // Allow rules are keyed by id, below their add form.
                items(rows.size, AllowItemKeyAt({ (it as AllowRule).id }, rows), AllowItemContentTypeAt(AllowItemDefaultContentType, rows)) { i -> content(this, i) }
            }
            SettingsSection.OVERRIDES -> {
                item { OverrideForm(busy, vm) }
                // Each override shows its domain with record type and value beneath; delete passes
                // its id.
                items(state.overrides, key = { it.id }) { o ->
                    DeletableRow(o.domain, "${o.recordType} ${o.value}", !busy) { vm.deleteOverride(o.id) }
                }
            }
            SettingsSection.GEO -> {
                item { GeoForm(busy, vm) }
                // Geo rules show the value with rule type and action; delete passes the rule id.
                items(state.geoRules, key = { it.id }) { g ->
                    DeletableRow(g.value, "${g.ruleType} · ${g.action}", !busy) { vm.deleteGeoRule(g.id) }
                }
            }
            SettingsSection.SCHEDULES -> {
                item { Text(stringResource(R.string.settings_schedules_tz, state.schedulesTz)) }
                items(state.schedules, key = { it.id }) { s ->
                    Column {
                        // Each schedule's switch toggles only its enabled flag; the subtitle joins
                        // mode, days and the start–end range formatted by SettingsFormat.
                        SwitchRow(
                            SettingsFormat.target(s.targetKind, s.targetCode, null),
                            "${SettingsFormat.mode(s.mode)} · ${SettingsFormat.days(s.daysBitmask)} · " +
                                "${SettingsFormat.hhmm(s.startMin)}–${SettingsFormat.hhmm(s.endMin)}",
                            s.enabled, !busy,
                        ) { vm.setScheduleEnabled(s.id, it) }
                        TextButton(onClick = { vm.deleteSchedule(s.id) }, enabled = !busy, content = CS.scheduleDeleteText)
                    }
                }
                // Unlike the other sections, the add form sits below the list.
                item { ScheduleForm(busy, vm) }
            }
            SettingsSection.ACCESS -> {
                item { Column { Text(stringResource(R.string.settings_access_hint)); AccessForm(busy, vm) } }
                val rows = state.whitelistedIps
                val content = AccessItemContent(rows, state, vm)
                items(rows.size, AccessItemKeyAt({ (it as WhitelistedIp).id }, rows), AccessItemContentTypeAt(AccessItemDefaultContentType, rows)) { i -> content(this, i) }
            }
            SettingsSection.TOKEN -> item {
                // A null resolver token shows, and copies, as an empty string.
                val token = inst.resolverToken.orEmpty()
                Column {
                    Text(stringResource(R.string.settings_token_hint))
                    Text(token, style = MonoMetaTextStyle)
                    Row {
                        TextButton(onClick = { clipboard.setText(AnnotatedString(token)) }, content = CS.copyText)
                        Button(onClick = { confirmRotate = true }, enabled = !busy, content = CS.rotateText)
                    }
                    // Rotation takes two presses: the first only opens this prompt, and confirming
                    // clears the flag before calling rotateResolverToken, so the prompt closes at
                    // once.
                    if (confirmRotate) {
                        CS.rotateTitle()
                        CS.rotateWarning()
                        Row {
                            Button(onClick = { confirmRotate = false; vm.rotateResolverToken() }, enabled = !busy, content = CS.rotateConfirmText)
                            TextButton(onClick = { confirmRotate = false }, content = CS.rotateCancelText)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PauseView(pause: PauseResponse, busy: Boolean, vm: SettingsViewModel) = Column {
    Text(stringResource(R.string.settings_pause_hint))
    // Expiry time and countdown, plus the resume button, show only while paused.
    if (pause.paused) {
        val ps = pause.state
        Text(stringResource(R.string.settings_pause_active, SettingsFormat.shortTs(ps?.pausedUntil.orEmpty())))
        Text(stringResource(R.string.settings_pause_active_short, SettingsFormat.secondsLeft(ps?.secondsLeft ?: 0)))
        Button(onClick = vm::clearPause, enabled = !busy, content = CS.resumeText)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One button per offered duration in minutes; each sends that number to setPause.
        pause.options.forEach { m ->
            OutlinedButton(onClick = { vm.setPause(m) }, enabled = !busy) { Text(stringResource(R.string.settings_pause_minutes, m)) }
        }
    }
}

@Composable
private fun GeneralView(inst: Instance, busy: Boolean, vm: SettingsViewModel) = Column {
    // Drafts are keyed on the instance, so any Instance not equal to the previous one, such as the
    // one after a save, resets every field to the stored values.
    var enabled by remember(inst) { mutableStateOf(inst.enabled) }
    var safe by remember(inst) { mutableStateOf(inst.safeSearch) }
    var yt by remember(inst) { mutableStateOf(inst.youtubeRestricted) }
    var br by remember(inst) { mutableStateOf(inst.blockResponse) }
    var v4 by remember(inst) { mutableStateOf(inst.blockResponseIpv4.orEmpty()) }
    var v6 by remember(inst) { mutableStateOf(inst.blockResponseIpv6.orEmpty()) }
    SwitchRow(stringResource(R.string.settings_general_enabled), stringResource(R.string.settings_general_enabled_hint), enabled, !busy) { enabled = it }
    SwitchRow(stringResource(R.string.settings_general_safe_search), stringResource(R.string.settings_general_safe_search_hint), safe, !busy) { safe = it }
    Label(R.string.settings_general_youtube)
    Choices(
        listOf("off", "moderate", "strict"),
        listOf(R.string.settings_youtube_off, R.string.settings_youtube_moderate, R.string.settings_youtube_strict).map { stringResource(it) },
        yt, !busy,
    ) { yt = it }
    Label(R.string.settings_general_block_response)
    Text(stringResource(R.string.settings_general_block_response_hint), style = MaterialTheme.typography.bodySmall)
    Choices(
        listOf("null_ip", "block_page", "custom_ip"),
        listOf(R.string.settings_block_null_ip, R.string.settings_block_block_page, R.string.settings_block_custom_ip).map { stringResource(it) },
        br, !busy,
    ) { br = it }
    // The address fields show only for custom_ip; hidden drafts are kept in v4 and v6 but not
    // sent.
    val custom = br == "custom_ip"
    if (custom) {
        OutlinedTextField(v4, { v4 = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.blockIpv4Label, singleLine = true)
        OutlinedTextField(v6, { v6 = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.blockIpv6Label, singleLine = true)
    }
    // Only changed fields are sent; the rest stay null. Turning on just safe search sends
    // safeSearch = true with every other field null. The addresses are trimmed and sent only for
    // custom_ip when they differ from the stored value, a null stored value counting as empty.
    Button(
        onClick = {
            vm.patchInstance(
                InstancePatch(
                    enabled = enabled.takeIf { it != inst.enabled },
                    blockResponse = br.takeIf { it != inst.blockResponse },
                    blockResponseIpv4 = v4.trim().takeIf { custom && it != inst.blockResponseIpv4.orEmpty() },
                    blockResponseIpv6 = v6.trim().takeIf { custom && it != inst.blockResponseIpv6.orEmpty() },
                    safeSearch = safe.takeIf { it != inst.safeSearch },
                    youtubeRestricted = yt.takeIf { it != inst.youtubeRestricted },
                ),
            )
        },
        enabled = !busy,
        content = CS.saveText,
    )
}

@Composable
private fun ImportView(busy: Boolean, vm: SettingsViewModel, onClose: () -> Unit) = Column {
    var text by remember { mutableStateOf("") }
    CS.importTitle()
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.importPasteLabel, minLines = 3)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Dry run passes true and import passes false as the second argument; both need non-blank
        // text, and the text stays in the field after either.
        OutlinedButton(onClick = { vm.importBlocklist(text, true) }, enabled = !busy && text.isNotBlank(), content = CS.dryRunText)
        Button(onClick = { vm.importBlocklist(text, false) }, enabled = !busy && text.isNotBlank(), content = CS.importCommitText)
        TextButton(onClick = onClose, content = CS.importCloseText)
    }
}

@Composable
private fun AddDomainForm(labelRes: Int, add: @Composable RowScope.() -> Unit, busy: Boolean, onAdd: (String, Boolean) -> Unit) = Column {
    // Shared by the block and allow lists; the field and checkbox are local to each use.
    var domain by remember { mutableStateOf("") }
    var incl by remember { mutableStateOf(false) }
    OutlinedTextField(domain, { domain = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(labelRes)) }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(incl, { incl = it }, enabled = !busy)
        Text(stringResource(R.string.settings_incl_subdomains), Modifier.weight(1f))
        // Sends the trimmed domain and clears the field at once, before the call's outcome is
        // known; the checkbox keeps its value.
        Button(onClick = { onAdd(domain.trim(), incl); domain = "" }, enabled = !busy && domain.isNotBlank(), content = add)
    }
}

@Composable
private fun OverrideForm(busy: Boolean, vm: SettingsViewModel) = Column {
    var domain by remember { mutableStateOf("") }
    // Record type starts at A; the value text is sent as typed apart from trimming.
    var type by remember { mutableStateOf("A") }
    var value by remember { mutableStateOf("") }
    OutlinedTextField(domain, { domain = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.overrideDomainLabel, singleLine = true)
    Label(R.string.settings_override_type)
    val types = listOf("A", "AAAA", "CNAME", "TXT")
    Choices(types, types, type, !busy) { type = it }
    OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.overrideValueLabel, singleLine = true)
    // Domain and value are trimmed and cleared after sending; the chosen type stays for the next
    // entry.
    Button(
        onClick = { vm.addOverride(domain.trim(), type, value.trim()); domain = ""; value = "" },
        enabled = !busy && domain.isNotBlank() && value.isNotBlank(),
        content = CS.overrideAddText,
    )
}

@Composable
private fun GeoForm(busy: Boolean, vm: SettingsViewModel) = Column {
    // The form defaults to a country rule that blocks.
    var type by remember { mutableStateOf("country") }
    var value by remember { mutableStateOf("") }
    var action by remember { mutableStateOf("block") }
    Text(stringResource(R.string.settings_geo_hint))
    Label(R.string.settings_geo_type)
    val types = listOf("country", "asn")
    Choices(types, types, type, !busy) { type = it }
    // The field's label follows the chosen type, ASN or country.
    val hint = if (type == "asn") R.string.settings_geo_asn_hint else R.string.settings_geo_country_hint
    OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(hint)) }, singleLine = true)
    Label(R.string.settings_geo_action)
    val actions = listOf("block", "allow")
    Choices(actions, actions, action, !busy) { action = it }
    // Only the value is cleared after adding; type and action stay.
    Button(onClick = { vm.addGeoRule(type, value.trim(), action); value = "" }, enabled = !busy && value.isNotBlank(), content = CS.geoAddText)
}

@Composable
private fun ScheduleForm(busy: Boolean, vm: SettingsViewModel) = Column {
    var custom by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("block_during") }
    // One bit per day index 0 to 6; 0x7F has all seven set, so every day starts selected.
    var days by remember { mutableIntStateOf(0x7F) }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    HorizontalDivider()
    CS.scheduleAddTitle()
    Label(R.string.settings_schedule_target)
    Choices(
        listOf("all", "custom"),
        listOf(stringResource(R.string.settings_schedule_target_all), stringResource(R.string.settings_schedule_target_custom)),
        if (custom) "custom" else "all", !busy,
    ) { custom = it == "custom" }
    if (custom) {
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.settings_schedule_code)) }, singleLine = true)
    }
    Label(R.string.settings_schedule_mode)
    val modes = listOf("block_during", "allow_during")
    Choices(modes, modes.map { SettingsFormat.mode(it) }, mode, !busy) { mode = it }
    Label(R.string.settings_schedule_days)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(7) { i ->
            val bit = 1 shl i
            // Each chip flips its own bit: from 0x7F, tapping index 2 xors 4 and leaves 0x7B,
            // turning that chip off.
            FilterChip(days and bit != 0, { days = days xor bit }, { Text(SettingsFormat.days(bit)) }, enabled = !busy)
        }
    }
    OutlinedTextField(start, { start = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.scheduleStartLabel, singleLine = true)
    OutlinedTextField(end, { end = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.scheduleEndLabel, singleLine = true)
    // An invalid time keeps the button disabled, so no call is made; the end may be 24:00.
    val startMin = SettingsFormat.parseHhmm(start)
    val endMin = SettingsFormat.parseHhmm(end, allowEndOfDay = true)
    // The target code is sent only for custom targets and is an empty string for all. The !!
    // assertions hold because the button is enabled only when both times parsed.
    Button(
        onClick = {
            vm.addSchedule(ScheduleAdd(if (custom) "custom" else "all", if (custom) code.trim() else "", days, startMin!!, endMin!!, mode))
        },
        enabled = !busy && startMin != null && endMin != null,
        content = CS.scheduleAddText,
    )
}

@Composable
private fun AccessForm(busy: Boolean, vm: SettingsViewModel) = Column {
    var cidr by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    OutlinedTextField(cidr, { cidr = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.accessCidrLabel, singleLine = true)
    OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), enabled = !busy, label = CS.accessNameLabel, singleLine = true)
    // Only the address range is trimmed and required; the name is sent as typed, even when empty.
    Button(onClick = { vm.addWhitelistedIp(cidr.trim(), label); cidr = ""; label = "" }, enabled = !busy && cidr.isNotBlank(), content = CS.accessAddText)
}

@Composable
private fun Label(res: Int) = Text(stringResource(res), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)

/** One chip per value; the chip of [selected] is on. */
@Composable
private fun Choices(values: List<String>, labels: List<String>, selected: String, enabled: Boolean, onSelect: (String) -> Unit) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Values and labels are paired by index, so labels must have at least as many entries as
        // values; a chip's on state compares the value, not the label.
        values.forEachIndexed { i, v -> FilterChip(v == selected, { onSelect(v) }, { Text(labels[i]) }, enabled = enabled) }
    }

/** A title, an optional subtitle and a switch. */
@Composable
internal fun SwitchRow(title: String, subtitle: String?, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the leftover width, pushing the switch to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title)
            // No subtitle line when it is null.
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        Switch(checked, onCheckedChange, enabled = enabled)
    }

/** A rule row: its value, an optional meta line and a delete button. */
@Composable
internal fun DeletableRow(primary: String, meta: String?, enabled: Boolean, onDelete: () -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(primary)
            // The meta line is omitted when null.
            meta?.let { Text(it, style = MonoMetaTextStyle) }
        }
        // Delete follows the enabled flag, which callers set to false while busy.
        TextButton(onClick = onDelete, enabled = enabled, content = CS.deleteText)
    }
