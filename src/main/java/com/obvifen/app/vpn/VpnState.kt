/*
 * Lists the VPN states as a closed set; Degraded carries a failClosed flag, and Error carries a
 * message.
 */
package com.obvifen.app.vpn

/**
 * Connection state of the VPN.
 */
sealed class VpnState {
    data object Off : VpnState()
    data object Connecting : VpnState()
    data object On : VpnState()
    data class Degraded(val failClosed: Boolean) : VpnState()
    data class Error(val message: String) : VpnState()
}
