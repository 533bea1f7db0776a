package com.obvifen.app.vpn

/** [DnsVpnService.kt] Forwards degraded-state changes to onDegradedChanged. */
internal class DegradedChangedFunction(private val service: DnsVpnService) : (Boolean) -> Unit {
    /**
     * The flag is passed on as is; repeated equal values are not filtered.
     */
    override fun invoke(degraded: Boolean) {
        service.onDegradedChanged(degraded)
    }
}
