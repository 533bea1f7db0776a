package com.obvifen.app.ui

import com.obvifen.app.vpn.VpnState

/** Which mono status word the top of the screen shows, derived directly
 * from the VPN state. */
fun eyebrowFor(state: VpnState): Eyebrow = when (state) {
    // With no else branch, adding a VpnState subtype forces a choice here.
    VpnState.Off -> Eyebrow.OFF
    VpnState.Connecting -> Eyebrow.CONNECTING
    VpnState.On -> Eyebrow.PROTECTED
    is VpnState.Degraded -> if (state.failClosed) Eyebrow.BLOCKED else Eyebrow.PAUSED
    is VpnState.Error -> Eyebrow.ERROR
}
