package com.obvifen.app.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.obvifen.app.data.TokenStore

/**
 * Starts the VPN at boot, unattended, through self-provisioning. The decision
 * lives in [BootDecision]; this class reads the inputs from the environment
 * and starts, nothing more.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action returns before the store is read.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val store = TokenStore.create(context)
        val consentHeld = try {
            // prepare() returns null only when consent is already held; otherwise it returns an
            // Intent the user must still approve.
            VpnService.prepare(context) == null
        } catch (e: Exception) {
            // A failed consent check counts as no consent.
            false
        }
        val decision = BootDecision.decide(
            vpnDesired = store.vpnDesired,
            consentHeld = consentHeld,
            instanceId = store.instanceId,
            jwt = store.token,
        )
        // Skipped starts are logged with their reason as well.
        Log.i(TAG, "boot decision: $decision")
        if (decision == BootAction.START) {
            DnsVpnService.startSelfProvision(context)
        }
    }

    private companion object {
        const val TAG = "DnsVpn"
    }
}
