/*
 * Runs the app under Robolectric against the backend reset before each test. It covers Home after
 * sign-in, the update banner and its download intent, the Setup screen's hostname and copy button,
 * and an instance that lacks a resolver token. Two tests call code directly instead:
 * UpdateChecker's timing and version checks with an injected clock, and the mapping from VpnState
 * to the Home eyebrow.
 */
package com.obvifen.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.data.StopReason
import com.obvifen.app.data.TokenStore
import com.obvifen.app.ui.Eyebrow.*
import com.obvifen.app.ui.eyebrowFor
import com.obvifen.app.update.UpdateChecker
import com.obvifen.app.update.UpdateNotice
import com.obvifen.app.vpn.VpnState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 3, 4 and 5: Home, the update notice and Setup. */
@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    /**
     * Home's open-statistics label, waited for as the sign that Home is showing.
     */
    private val home get() = str(R.string.home_open_stats)
    /**
     * The download link that the banner must open and that the update notice must carry.
     */
    private val apk = "https://vendor.example/app/android/obvifen-0.6.0.apk"

    /** Scrolls a control into the window first (Home and Setup are taller than the default screen). */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * The stop reason is written before launch so that Home shows the revoked notice; fail-closed
     * is then chosen on Home and must survive logout.
     */
    @Test fun homeShowsInstanceAndOffAndStoresFailClosed() {
        TokenStore.create(context).lastStopReason = StopReason.REVOKED // the system revoked the VPN last time
        launchSignedIn("bob@example.com", "bob-pass")
        waitFor(home)
        waitFor(str(R.string.home_revoked_notice))
        // The account has one instance, so sign-in lands on Home for it, and the VPN has not been
        // started, so the eyebrow reads off.
        assertTrue(texts().containsAll(listOf("Laptop", str(R.string.home_eyebrow_off))))
        tap(str(R.string.home_failmode_closed))
        assertTrue(TokenStore.create(context).failClosed)
        click(str(R.string.home_logout))
        waitFor(str(R.string.login_create_account))
        assertTrue(TokenStore.create(context).failClosed) // kept across sessions
    }

    @Test fun newerManifestShowsBannerThatOpensItsLink() {
        launchSignedIn("bob@example.com", "bob-pass")
        waitFor(str(R.string.home_update_available, "0.6.0"))
        click(str(R.string.home_update_download))
        // Robolectric records started activities instead of running them, so the banner's intent
        // is read back here.
        val intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(apk, intent.dataString)
    }

    @Test fun setupShowsHostnameAndCopiesIt() {
        launchSignedIn("bob@example.com", "bob-pass")
        waitFor(home)
        tap(str(R.string.home_open_setup))
        waitFor("tok-bob-3.dns.resolver.example")
        tap(str(R.string.setup_copy))
        // The double bang makes the test fail when the copy left no clip on the clipboard.
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("tok-bob-3.dns.resolver.example", clip.getItemAt(0).text.toString())
    }

    @Test fun instanceWithoutResolverToken() {
        launchSignedIn("erin@example.com", "erin-pass") // erin's instances have no resolver token
        waitFor("Site 1")
        click("Site 1")
        waitFor(home)
        // The toggle carries no text, so it is found by its content description.
        rule.onNodeWithContentDescription(str(R.string.home_dome_toggle)).performClick()
        waitFor(str(R.string.vpn_error_no_token))
        tap(str(R.string.home_open_setup))
        waitFor(str(R.string.setup_token_missing))
    }

    @Test fun updateCheckAtMostDailyAndFailedFetchShowsNothing() {
        val store = TokenStore.create(context)
        // Each checker reads t through its clock lambda, so advancing t moves time for all of
        // them.
        var t = 1_000_000_000_000L
        val url = "https://vendor.example/app/android/latest.json"
        // A failed fetch gives null, but the attempt still counts: the next checker, which shares
        // the store, is not due one millisecond short of CHECK_INTERVAL_MS later.
        assertNull(UpdateChecker(store, 6, "https://vendor.example/app/android/missing.json", now = { t }).maybeCheck())
        val checker = UpdateChecker(store, 6, url, now = { t })
        t += UpdateChecker.CHECK_INTERVAL_MS - 1
        assertNull(checker.maybeCheck()) // not due yet: no fetch
        // Exactly CHECK_INTERVAL_MS after the first attempt the check is due, and the manifest's
        // version and link come back.
        t += 1
        assertEquals(UpdateNotice("0.6.0", apk), checker.maybeCheck())
        assertNull(UpdateChecker(store, 7, url, now = { t }).maybeCheck()) // not newer than the running version
    }

    @Test fun eyebrowFollowsVpnState() {
        val states = listOf(VpnState.Off, VpnState.Connecting, VpnState.On, VpnState.Degraded(false), VpnState.Degraded(true), VpnState.Error("x"))
        // Degraded(false) maps to PAUSED and Degraded(true) maps to BLOCKED; the two lists are
        // compared position by position.
        assertEquals(listOf(OFF, CONNECTING, PROTECTED, PAUSED, BLOCKED, ERROR), states.map(::eyebrowFor))
    }
}
