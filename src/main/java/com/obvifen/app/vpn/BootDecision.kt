package com.obvifen.app.vpn

/**
 * The boot question, answered apart from the Android types it is asked about.
 */
object BootDecision {

    fun decide(
        vpnDesired: Boolean,
        consentHeld: Boolean,
        instanceId: Long?,
        jwt: String?,
    ): BootAction = when {
        !vpnDesired -> BootAction.SKIP_NOT_DESIRED
        // Consent is checked before provisioning.
        !consentHeld -> BootAction.SKIP_NO_CONSENT
        // A blank token counts as missing, the same as null, and either gap declines the start.
        jwt.isNullOrBlank() || instanceId == null -> BootAction.SKIP_NOT_PROVISIONED
        else -> BootAction.START
    }
}
