package com.obvifen.app.vpn

/**
 * What the boot receiver should do, and the reason a start is declined.
 */
enum class BootAction {
    /**
     * Only START leads to a start; every other value leaves the VPN off.
     */
    START,
    /** The user turned the VPN off, so it stays off across reboot. */
    SKIP_NOT_DESIRED,
    /** VpnService.prepare() still needs the user's consent. */
    SKIP_NO_CONSENT,
    /** No token or no instance is stored. */
    SKIP_NOT_PROVISIONED,
}
