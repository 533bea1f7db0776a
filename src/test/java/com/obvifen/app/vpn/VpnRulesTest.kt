/*
 * Checks BootDecision, EpochGuard, DegradedMonitor and Redact case by case with fixed inputs; in
 * the EpochGuard cases, each refusal changes a single input from a passing case.
 */
package com.obvifen.app.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The decisions the service and the boot receiver rest on. */
class VpnRulesTest {
    @Test fun bootDecision() {
        assertEquals(BootAction.SKIP_NOT_DESIRED, BootDecision.decide(false, false, null, null))
        assertEquals(BootAction.SKIP_NO_CONSENT, BootDecision.decide(true, false, null, null))
        // A blank last argument is refused just like a null third one; START needs both set, along
        // with the first two true.
        assertEquals(BootAction.SKIP_NOT_PROVISIONED, BootDecision.decide(true, true, 1, " "))
        assertEquals(BootAction.SKIP_NOT_PROVISIONED, BootDecision.decide(true, true, null, "jwt"))
        assertEquals(BootAction.START, BootDecision.decide(true, true, 1, "jwt"))
    }

    @Test fun epochGuard() {
        assertTrue(EpochGuard.mayStartUnattended(3, 3, vpnDesired = true, alreadyRunning = false))
        assertFalse(EpochGuard.mayStartUnattended(2, 3, vpnDesired = true, alreadyRunning = false))
        assertFalse(EpochGuard.mayStartUnattended(3, 3, vpnDesired = false, alreadyRunning = false))
        assertFalse(EpochGuard.mayStartUnattended(3, 3, vpnDesired = true, alreadyRunning = true))
        assertTrue(EpochGuard.mayTearDownAfterFailure(3, 3, running = false))
        assertFalse(EpochGuard.mayTearDownAfterFailure(2, 3, running = false))
        assertFalse(EpochGuard.mayTearDownAfterFailure(3, 3, running = true))
    }

    @Test fun degradedMonitorReportsEdgesOnly() {
        val seen = mutableListOf<Boolean>()
        val monitor = DegradedMonitor { seen += it }
        monitor.recordSuccess()
        monitor.recordFailure()
        monitor.recordFailure()
        monitor.recordSuccess()
        monitor.recordFailure()
        monitor.reset()
        monitor.recordFailure()
        // Seven calls give four reports: the second failure in a row adds none, matching the
        // edges-only rule.
        assertEquals(listOf(true, false, true, true), seen)
    }

    @Test fun redact() {
        assertEquals("…", Redact.token("abcd"))
        assertEquals("abcd…", Redact.token("abcdefgh"))
        // Every occurrence of the token is replaced, wherever it sits in the text; an empty token,
        // as below, leaves the text unchanged.
        assertEquals("abcd….dns.upstream.example, /dns-query/abcd…", Redact.scrub("abcdefgh.dns.upstream.example, /dns-query/abcdefgh", "abcdefgh"))
        assertEquals("text", Redact.scrub("text", ""))
    }
}
