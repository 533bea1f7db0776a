package com.obvifen.app.vpn

import android.os.SystemClock

/** [DnsVpnService.kt] Clock for the TCP stub, backed by SystemClock.elapsedRealtime. */
internal object ElapsedRealtimeFunction : () -> Long {
    /**
     * elapsedRealtime never goes backward and keeps counting in deep sleep.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
