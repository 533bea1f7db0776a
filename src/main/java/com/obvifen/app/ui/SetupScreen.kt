/*
 * Renders the DNS setup screen for one instance with Jetpack Compose. SetupScreen chooses between
 * a loading spinner, two error states and the full ReadyContent, based on whether an instance and
 * its hostname are present. ReadyContent shows the hostname with a copy button and a QR image, the
 * setup steps, a button that opens the Private DNS settings and an optional DoH URL. Navigation,
 * refresh and logout are all callbacks passed in by the caller. Apart from the scroll position and
 * a remembered QR bitmap, the screen keeps no state of its own.
 */
package com.obvifen.app.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obvifen.app.R
import com.obvifen.app.api.Instance

/**
 * Configuration recap for the active instance: hostname (where to point
 * the device's Private DNS), DoH URL, QR + copy buttons, the 3-step
 * instructions, and a shortcut to the Private DNS settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    instance: Instance?,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onRepick: () -> Unit,
    onLogout: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.setup_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.setup_back))
                    }
                },
                actions = {
                    IconButton(onClick = onRefresh, enabled = !isRefreshing) {
                        Icon(Icons.Filled.Refresh, stringResource(R.string.setup_refresh))
                    }
                    TextButton(onClick = onLogout) { Text(stringResource(R.string.setup_logout)) }
                },
            )
        },
    ) { padding ->
        val hostname = instance?.dotHostname
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branch order matters. The spinner branch must come before instance == null, or a
            // first load would show the missing-instance message. A refresh while an instance is
            // already present falls through to the later branches, so the existing content stays
            // visible.
            when {
                // instance is null and still loading: show a spinner
                isRefreshing && instance == null -> {
                    Spacer(Modifier.height(48.dp))
                    CircularProgressIndicator()
                }
                // no instance available: offer to re-pick one
                instance == null -> {
                    DegradedState(
                        message = stringResource(R.string.setup_instance_missing),
                        onClick = onRepick,
                    )
                }
                // This branch is reached only with a non-null instance, so instance.name needs no
                // null check here. For example, an instance whose dotHostname is null shows its
                // name followed by the token-missing message.
                hostname == null -> {
                    Text(instance.name, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    DegradedState(
                        message = stringResource(R.string.setup_token_missing),
                        onClick = onRepick,
                    )
                }
                else -> {
                    ReadyContent(instance, hostname, onRepick)
                }
            }
        }
    }
}

/**
 * Emits its children straight into SetupScreen's Column, so their centering, padding and scrolling
 * come from that Column.
 */
@Composable
private fun ReadyContent(instance: Instance, hostname: String, onRepick: () -> Unit) {
    val context = LocalContext.current
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the onClick lambda below.
    val copiedMessage = stringResource(R.string.setup_copied)

    Text(instance.name, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(24.dp))

    Text(stringResource(R.string.setup_hostname_label), style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(8.dp))
    Text(
        text = hostname,
        style = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = { copyToClipboard(context, hostname, copiedMessage) }) {
        Text(stringResource(R.string.setup_copy))
    }
    Spacer(Modifier.height(24.dp))

    // Keyed on hostname, so the bitmap is rebuilt only when the hostname changes and not on every
    // recomposition.
    val bitmap = remember(hostname) { qrBitmap(hostname) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = stringResource(R.string.setup_qr_content_description),
        modifier = Modifier.size(220.dp),
    )
    Spacer(Modifier.height(24.dp))

    // fillMaxWidth with Start alignment left-aligns the steps, even though the outer Column
    // centers its children.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.setup_steps_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.setup_step_1), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.setup_step_2), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.setup_step_3), style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(16.dp))
    Button(
        onClick = { openPrivateDnsSettings(context) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(stringResource(R.string.setup_open_private_dns))
    }

    // Copied to a local val so the null check smart-casts it to String for the Text. When it is
    // null, the DoH label and URL are skipped entirely.
    val dohUrl = instance.dohUrl
    if (dohUrl != null) {
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.setup_doh_label), style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            text = dohUrl,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            textAlign = TextAlign.Center,
        )
    }
    Spacer(Modifier.height(16.dp))
    TextButton(onClick = onRepick) { Text(stringResource(R.string.setup_choose_other)) }
}

/**
 * Has no layout container of its own, so its spacer, text and button stack inside the caller's
 * Column.
 */
@Composable
private fun DegradedState(message: String, onClick: () -> Unit) {
    Spacer(Modifier.height(32.dp))
    Text(
        text = message,
        color = MaterialTheme.colorScheme.error,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(16.dp))
    Button(onClick = onClick) { Text(stringResource(R.string.setup_choose_other)) }
}

/**
 * If getSystemService returns null, nothing is copied, but the toast still shows on older Android
 * versions.
 */
private fun copyToClipboard(context: Context, text: String, toastMessage: String) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    // The first argument is only the clip's label; the copied content is text.
    clipboard?.setPrimaryClip(ClipData.newPlainText("obvifen", text))
    // From Android 13 (TIRAMISU, API 33) the system shows its own confirmation when content is
    // copied, so the toast is shown only below that level.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Tries the Private DNS settings screen first. If no activity handles that intent, it falls back
 * to the general wireless settings. If that also fails, the click has no visible effect.
 */
private fun openPrivateDnsSettings(context: Context) {
    try {
        // The action is given as a literal string rather than a constant from Settings.
        context.startActivity(Intent("android.settings.PRIVATE_DNS_SETTINGS"))
    } catch (e: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        } catch (inner: ActivityNotFoundException) {
            // No settings activity available: do nothing.
        }
    }
}
