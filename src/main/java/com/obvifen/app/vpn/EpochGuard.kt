package com.obvifen.app.vpn

/**
 * Who-is-current checks against a captured epoch.
 */
object EpochGuard {

    /** Was this attempt started against [current]? */
    fun isCurrent(captured: Long, current: Long): Boolean = captured == current

    /**
     * An unattended start is allowed only for the current epoch, when the VPN
     * is desired and not already running.
     */
    fun mayStartUnattended(
        captured: Long, current: Long, vpnDesired: Boolean, alreadyRunning: Boolean,
    ): Boolean = captured == current && vpnDesired && !alreadyRunning

    /** A tear-down after failure is allowed only for the current epoch while not running. */
    fun mayTearDownAfterFailure(captured: Long, current: Long, running: Boolean): Boolean =
        captured == current && !running
}
