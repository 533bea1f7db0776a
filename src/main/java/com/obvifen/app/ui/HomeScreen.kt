/*
 * Renders the home screen for a DNS VPN: it shows the current protection state, lets the user
 * start or stop protection, and offers fail-mode and navigation controls. The VPN status comes
 * from the `DnsVpnService.state` flow. All settings and navigation come in as parameters and
 * callbacks, so the only state the screen owns is a transient error message. Starting protection
 * runs a fixed chain of steps. It first checks for a resolver token and for another active VPN. It
 * then asks for notification permission where required, then for VPN consent, and only then starts
 * the service. Stopping protection records the user's wish and stops the service directly.
 */
package com.obvifen.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.obvifen.app.R
import com.obvifen.app.api.Instance
import com.obvifen.app.update.UpdateNotice
import com.obvifen.app.vpn.DnsVpnService
import com.obvifen.app.vpn.VpnState

/**
 * Each action goes out through a callback, such as `onVpnDesired`, `onFailClosed` or a navigation
 * lambda. The screen changes only its own `localError` and calls `DnsVpnService.start` or `stop`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    instance: Instance?,
    failClosed: Boolean,
    vpnRevoked: Boolean,
    notice: UpdateNotice?,
    onOpenSetup: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenPicker: () -> Unit,
    onLogout: () -> Unit,
    onVpnDesired: (Boolean) -> Unit,
    onFailClosed: (Boolean) -> Unit
) {
    val ctx = LocalContext.current
    // `collectAsState` recomposes the screen on every emission, so the status label, toggle,
    // banners and service error text all follow the service without extra wiring.
    val vpnState by DnsVpnService.state.collectAsState()

    // When the consent dialog returns OK we start the service immediately.
    // The instance is read at call time through an updated reference.
    val currentInstance = rememberUpdatedState(instance)
    // Held with `remember`, so it survives recomposition but not a configuration change. When set,
    // it takes precedence over a `VpnState.Error` message in the error text further down.
    var localError by remember { mutableStateOf<String?>(null) }

    // Any result code other than `RESULT_OK`, including the user dismissing the dialog, shows the
    // consent error. The desired flag set to true in `onToggle` before launching is not reset on
    // this path.
    val consentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            startService(ctx, currentInstance)
        } else {
            localError = ctx.getString(R.string.home_error_consent)
        }
    }

    // This launcher is used only when `needsNotificationPermission` is true, so each tap on the
    // toggle passes through it at most once before reaching `VpnService.prepare`.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // Proceed to consent/start whatever the permission result.
        requestConsentOrStart(ctx, consentLauncher, localError = { localError = it }, currentInstance)
    }

    // The toggle has two branches: it stops when the state counts as active or in progress, and
    // otherwise tries to start.
    fun onToggle() {
        localError = null
        // `On` and `Degraded` are matched by type and `Connecting` by equality. `Off` and `Error`
        // fall through to the start branch, so tapping in the `Error` state retries a start.
        val isActiveOrTransitioning = vpnState is VpnState.On ||
            vpnState == VpnState.Connecting ||
            vpnState is VpnState.Degraded
        if (isActiveOrTransitioning) {
            // The desire is recorded before the stop call, so it is updated even though the state
            // flow only changes after the service reacts.
            onVpnDesired(false)
            DnsVpnService.stop(ctx)
        } else {
            // Without a resolver token, surface a clear message instead of
            // silently doing nothing.
            val inst = currentInstance.value
            // Both a missing instance and an instance without a token take this branch.
            if (inst?.resolverToken == null) {
                localError = ctx.getString(R.string.vpn_error_no_token)
                return
            }
            // Both checks return before `onVpnDesired(true)`, so a start that is blocked here
            // never records a wish for protection.
            if (anotherVpnActive(ctx)) {
                localError = ctx.getString(R.string.home_error_other_vpn)
                return
            }
            onVpnDesired(true)
            // On API levels below 33 this is always false, and the flow goes straight to the
            // consent step.
            if (needsNotificationPermission(ctx)) {
                notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                requestConsentOrStart(ctx, consentLauncher, { localError = it }, currentInstance)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.home_title)) },
                actions = {
                    TextButton(onClick = onLogout) {
                        Text(stringResource(R.string.home_logout))
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))

            // The label reduces `VpnState` to six cases. It serves both as the visible text and as
            // `DomeToggle`'s `stateLabel`.
            val eyebrow = eyebrowFor(vpnState)
            val eyebrowLabel = stringResource(
                when (eyebrow) {
                    Eyebrow.OFF -> R.string.home_eyebrow_off
                    Eyebrow.CONNECTING -> R.string.home_eyebrow_connecting
                    Eyebrow.PROTECTED -> R.string.home_eyebrow_protected
                    Eyebrow.PAUSED -> R.string.home_eyebrow_paused
                    Eyebrow.BLOCKED -> R.string.home_eyebrow_blocked
                    Eyebrow.ERROR -> R.string.home_eyebrow_error
                }
            )
            // The match is exhaustive over the six cases. For example, a `Degraded` state that
            // maps to `PAUSED` is shown in the tertiary colour, while `CONNECTING` shares the
            // neutral colour with `OFF`.
            val eyebrowColor = when (eyebrow) {
                Eyebrow.PROTECTED -> MaterialTheme.colorScheme.primary
                Eyebrow.PAUSED, Eyebrow.BLOCKED -> MaterialTheme.colorScheme.tertiary
                Eyebrow.ERROR -> MaterialTheme.colorScheme.error
                Eyebrow.OFF, Eyebrow.CONNECTING -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                text = eyebrowLabel,
                style = EyebrowTextStyle,
                color = eyebrowColor
            )
            Spacer(Modifier.height(16.dp))

            // Protection toggle.
            DomeToggle(
                state = vpnState,
                stateLabel = eyebrowLabel,
                onClick = ::onToggle
            )

            Spacer(Modifier.height(16.dp))

            // Connected instance (mono subline).
            instance?.let {
                // The name appears only when an instance is present.
                Text(
                    text = it.name,
                    style = MonoMetaTextStyle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Degraded banner.
            (vpnState as? VpnState.Degraded)?.let { degraded ->
                Spacer(Modifier.height(12.dp))
                // The mode shown comes from the `Degraded` state value, not from this screen's
                // `failClosed` parameter, so the two can differ while a change is taking effect.
                DegradedBanner(failClosed = degraded.failClosed)
            }

            // Update notice.
            notice?.let {
                // Shown whenever a notice is passed in; the banner itself has no way to dismiss
                // it.
                Spacer(Modifier.height(12.dp))
                UpdateBanner(notice = it)
            }

            // Note that protection was revoked elsewhere, shown once the
            // state is Off.
            if (vpnRevoked && vpnState == VpnState.Off) {
                // The note needs both conditions. While the service is still `On`, `Connecting` or
                // `Error`, the note stays hidden even if `vpnRevoked` is true.
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.home_revoked_notice),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }

            // Error (consent denied / other-VPN block / missing token / service
            // error).
            val errorText = localError
                ?: (vpnState as? VpnState.Error)?.message
            // A local error hides a service error. For example, after a denied consent while the
            // state is `Error("x")`, only the consent message is shown until the next tap clears
            // `localError`.
            errorText?.let {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(32.dp))

            // Dual fail-mode setting (open vs closed).
            FailModeSection(
                failClosed = failClosed,
                onFailClosedChange = onFailClosed
            )

            Spacer(Modifier.height(24.dp))

            // Navigation.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // These buttons only call the navigation callbacks; they do not touch the VPN
                // state.
                TextButton(onClick = onOpenSettings) {
                    Text(stringResource(R.string.home_open_settings))
                }
                TextButton(onClick = onOpenStats) {
                    Text(stringResource(R.string.home_open_stats))
                }
                TextButton(onClick = onOpenSetup) {
                    Text(stringResource(R.string.home_open_setup))
                }
                TextButton(onClick = onOpenPicker) {
                    Text(stringResource(R.string.home_change_instance))
                }
            }
        }
    }
}

/**
 * The banner shows the notice's version name and opens `notice.url` in whichever app handles
 * `ACTION_VIEW`.
 */
@Composable
private fun UpdateBanner(notice: UpdateNotice) {
    val ctx = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // `weight(1f)` gives the text all the width the button does not use, which keeps the
            // button at the end of the row.
            Text(
                text = stringResource(R.string.home_update_available, notice.versionName),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            TextButton(
                onClick = {
                    try {
                        // When no app can handle the URL, the exception is swallowed and the tap
                        // has no visible effect. A malformed URL that fails in some other way is
                        // not caught here.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(notice.url))
                        )
                    } catch (_: ActivityNotFoundException) {
                    }
                }
            ) {
                Text(stringResource(R.string.home_update_download))
            }
        }
    }
}

/**
 * Picks one of two texts based on the fail mode carried by the `Degraded` state.
 */
@Composable
private fun DegradedBanner(failClosed: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.tertiaryContainer
    ) {
        Text(
            text = stringResource(
                if (failClosed) R.string.home_banner_degraded_closed
                else R.string.home_banner_degraded_open
            ),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(12.dp)
        )
    }
}

/**
 * Dual fail-mode setting. The tunnel-down fail mode is an explicit
 * two-option setting: fail-open (`!failClosed`) or fail-closed.
 */
@Composable
private fun FailModeSection(failClosed: Boolean, onFailClosedChange: (Boolean) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.home_failmode_title),
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(4.dp))
        // Both options are driven by one boolean, so exactly one is selected. Tapping the option
        // that is already selected still calls the callback with the same value.
        FailModeOption(
            selected = !failClosed,
            label = stringResource(R.string.home_failmode_open),
            onClick = { onFailClosedChange(false) }
        )
        FailModeOption(
            selected = failClosed,
            label = stringResource(R.string.home_failmode_closed),
            onClick = { onFailClosedChange(true) }
        )
    }
}

@Composable
private fun FailModeOption(selected: Boolean, label: String, onClick: () -> Unit) {
    // `selectable` with the radio role makes the whole row a single click and accessibility
    // target. That is why the `RadioButton` gets `onClick = null` and takes no clicks of its own.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Re-reads the instance at call time. If the instance or its token has gone, it returns without
 * starting and without setting an error, unlike the token check in `onToggle`.
 */
private fun startService(
    ctx: android.content.Context,
    currentInstance: androidx.compose.runtime.State<Instance?>
) {
    val inst = currentInstance.value ?: return
    val token = inst.resolverToken ?: return
    DnsVpnService.start(ctx, token, inst.id)
}

/**
 * Final step of the start chain, shared by the direct path in `onToggle` and by the
 * notification-permission callback.
 */
private fun requestConsentOrStart(
    ctx: android.content.Context,
    consentLauncher: androidx.activity.result.ActivityResultLauncher<Intent>,
    localError: (String?) -> Unit,
    currentInstance: androidx.compose.runtime.State<Instance?>
) {
    // prepare() returns a consent Intent when consent is not yet granted;
    // an exception from it is reported as another VPN blocking us.
    val intent = try {
        VpnService.prepare(ctx)
    } catch (_: Exception) {
        localError(ctx.getString(R.string.home_error_other_vpn))
        return
    }
    // A null intent means consent was already granted, so the service starts right away. Otherwise
    // the user sees the system consent dialog, and the start happens in `consentLauncher`'s
    // callback.
    if (intent != null) {
        consentLauncher.launch(intent)
    } else {
        startService(ctx, currentInstance)
    }
}

/**
 * `POST_NOTIFICATIONS` is a runtime permission only from API 33 (`TIRAMISU`). The short-circuit
 * skips the permission check on older releases.
 */
private fun needsNotificationPermission(ctx: android.content.Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED

/**
 * Best-effort detection of another active VPN: true when any network
 * carries the VPN transport.
 */
@Suppress("DEPRECATION")
private fun anotherVpnActive(ctx: android.content.Context): Boolean {
    // Without a `ConnectivityManager`, the result is false, which lets the start proceed. The
    // function is called only from the start branch of `onToggle`, that is, when this app's state
    // is `Off` or `Error`.
    val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
    // `allNetworks` is deprecated, hence the suppression. A network whose capabilities come back
    // null is not counted as a VPN.
    return cm.allNetworks.any { network ->
        val nc = cm.getNetworkCapabilities(network)
        nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}
