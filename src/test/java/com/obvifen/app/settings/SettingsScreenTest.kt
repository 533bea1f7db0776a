/*
 * Drives the Settings screen through Compose test finders, one test per section, each starting
 * with open to sign in and reach Settings. Steps tap visible strings and type into labelled
 * fields, then check either what the screen shows or what the backend holds, read through a
 * separate ApiClient. The helpers wait up to 15 seconds because loads and writes finish
 * asynchronously. Tests rely on data StubBackend already holds, such as rows shown before any edit
 * and the accounts alice and carol.
 */
package com.obvifen.app.settings

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.AppTest
import com.obvifen.app.R
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.api.InstancePatch
import com.obvifen.stub.AppHost
import com.obvifen.stub.StubBackend
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 6: each section of the Settings screen, reached from the start (sign in → Home → Settings) against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class SettingsScreenTest : AppTest() {
    /**
     * Goes straight to the backend URL, apart from the app, so a test can change or read server
     * state behind the screen's back.
     */
    private val api = ApiClient("https://backend.example")
    /**
     * Logs in once, on first use, and reuses the token; a failed login surfaces as a
     * ClassCastException from the cast.
     */
    private val tok by lazy { (api.login("alice@example.com", "alice-pass") as ApiResult.Success).value.token }

    /** Signs in (choosing [pick] in the picker when given), opens Settings and then [section] when given. */
    private fun open(section: String?, email: String = "alice@example.com", pick: String? = "Home", again: Boolean = false) {
        // The again path signs in through a login form that is already on screen, passing the
        // localized labels of the email field, password field and button. Its password is always
        // "alice-pass", whatever the email.
        if (again) AppHost.signIn(rule, email, "alice-pass", Triple(str(R.string.login_email_label), str(R.string.login_password_label), str(R.string.login_button)))
        else launchSignedIn(email, email.substringBefore('@') + "-pass")
        // A null pick skips the picker tap, as planGatedWriteShowsServerMessage does for its
        // account.
        pick?.let(::tap)
        tap(str(R.string.home_open_settings))
        section?.let(::tap)
    }

    /**
     * Waits first so the click does not land before the node has been composed.
     */
    private fun tap(text: String) { waitFor(text); click(text) }

    /** Waits for a text shown outside the text fields. */
    private fun shows(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Unlike shows, this also counts text fields, so text left in an input keeps the wait going.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /**
     * Matches on the exact label plus text-input ability, so plain text with the same words is
     * skipped; the field's whole content is replaced.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /**
     * Indexes toggleable nodes in tree order, so an index such as 1 or 2 depends on the current
     * section's layout.
     */
    private fun toggle(i: Int) = rule.onAllNodes(isToggleable())[i].performClick()

    /** Waits until what the stand-in holds meets [cond]. */
    private fun <T> stored(read: (String) -> ApiResult<T>, cond: (T) -> Boolean) =
        rule.waitUntil(15_000) { (read(tok) as? ApiResult.Success)?.value?.let(cond) == true }

    @Test
    fun blocklistAddImportExport() {
        open(str(R.string.settings_blocklist))
        type(str(R.string.settings_blocklist_add_label), "new.example.com")
        tap(str(R.string.settings_add))
        shows("new.example.com")
        tap(str(R.string.settings_blocklist_import))
        type(str(R.string.settings_import_paste), "a.example.org\nnot a domain")
        tap(str(R.string.settings_import_dry_run))
        shows("added: 1"); shows("2: not a domain · not a domain name")
        // Exact match, so the multi-line paste field does not count; the dry run must not have
        // added the domain to the list.
        rule.onNode(hasText("a.example.org")).assertDoesNotExist()
        // More than one clickable node can carry the commit text; the last one is clicked.
        rule.onAllNodes(hasText(str(R.string.settings_import_commit)) and hasClickAction()).onLast().performClick()
        shows(str(R.string.settings_import_done)); shows("a.example.org")
        tap(str(R.string.settings_blocklist_export))
        // The export holds the existing entry, then the two added domains in the order they were
        // added, separated by newlines.
        shows("*.ads.example.net\nnew.example.com\na.example.org")
    }

    @Test
    fun pauseAndResume() {
        open(str(R.string.settings_pause))
        tap(str(R.string.settings_pause_minutes, 10))
        shows(str(R.string.settings_pause_active_short, "10 min"))
        tap(str(R.string.settings_pause_resume))
        // The active text is formatted with an empty duration, and gone matches substrings, so any
        // remaining active banner keeps the wait going.
        gone(str(R.string.settings_pause_active, ""))
        // Checks on the server that instance 1 is no longer paused, not just that the banner is
        // gone.
        stored({ api.getPause(it, 1) }) { !it.paused }
    }

    @Test
    fun generalSaveSendsOnlyChangedFields() {
        open(str(R.string.settings_general))
        // The save below must keep this "moderate" value, which shows the screen sends only the
        // fields edited here and not the whole form it loaded.
        api.patchInstance(tok, 1, InstancePatch(youtubeRestricted = "moderate")) // changed elsewhere after the screen loaded
        // Per the check below, index 1 turns safe search on.
        toggle(1)
        tap(str(R.string.settings_block_custom_ip))
        type(str(R.string.settings_block_ipv4), "192.0.2.1")
        tap(str(R.string.settings_save))
        stored({ api.getInstance(it, 1) }) {
            // enabled is checked as a field the edit left alone.
            it.safeSearch && it.blockResponse == "custom_ip" && it.blockResponseIpv4 == "192.0.2.1" && it.youtubeRestricted == "moderate" && it.enabled
        }
    }

    @Test
    fun categoryAndServiceBundleToggles() {
        open(str(R.string.settings_categories))
        // Index 2 is the Gambling switch in this section.
        shows("Gambling"); toggle(2)
        stored({ api.instanceCategories(it, 1) }) { it.prefs["gambling"] == true }
        tap(str(R.string.settings_back)); tap(str(R.string.settings_services))
        // Index 0 is the Social media bundle, which turns on both instagram and tiktok.
        shows("Social media"); toggle(0)
        stored({ api.instanceServices(it, 1) }) { it.prefs["instagram"] == true && it.prefs["tiktok"] == true }
    }

    /** Opens [section], adds through its form ([steps]: field to value, or a chip to click when null), sees [added], deletes [seeded]. */
    private fun addAndDelete(section: Int, seeded: String, added: String, vararg steps: Pair<String, String?>) {
        // The seeded row must show before the form is used.
        tap(str(section)); shows(seeded)
        steps.forEach { (label, v) -> if (v == null) tap(label) else type(label, v) }
        tap(str(R.string.settings_add)); shows(added)
        // Clicks the first Delete button, so the seeded row is expected to be listed before the
        // one just added.
        rule.onAllNodes(hasText(str(R.string.settings_delete)) and hasClickAction())[0].performClick()
        gone(seeded)
        // Returns to the section list so the next call can tap its section.
        tap(str(R.string.settings_back))
    }

    @Test
    fun ruleListsAddAndDelete() {
        // null leaves the test on the Settings section list.
        open(null)
        addAndDelete(R.string.settings_allowlist, "good.example.net", "ok.example.org", str(R.string.settings_allowlist_add_label) to "ok.example.org")
        addAndDelete(R.string.settings_overrides, "router.home.example", "AAAA 2001:db8::1",
            str(R.string.settings_override_domain) to "v6.example.org", "AAAA" to null, str(R.string.settings_override_value) to "2001:db8::1")
        // "asn" and "allow" are chips; 13335 is typed into the ASN field between them.
        addAndDelete(R.string.settings_geo, "KP", "asn · allow", "asn" to null, str(R.string.settings_geo_asn_hint) to "13335", "allow" to null)
        addAndDelete(R.string.settings_access, "203.0.113.0/24", "Lab",
            str(R.string.settings_access_cidr) to "198.51.100.7", str(R.string.settings_access_label) to "Lab")
        // After the access section's delete, only the address added here remains on the server.
        stored({ api.listWhitelistedIps(it, 1) }) { l -> l.map { it.cidr } == listOf("198.51.100.7") }
    }

    @Test
    fun addScheduleWithDays() {
        open(str(R.string.settings_schedules))
        // An existing schedule is listed for weekdays 20:00–23:00 in UTC.
        shows(str(R.string.settings_schedules_tz, "UTC")); shows("Mon, Tue, Wed, Thu, Fri · 20:00–23:00")
        // The node is found once here, and its enabled state is checked again as the fields
        // change.
        val add = rule.onNode(hasText(str(R.string.settings_schedules_add)) and hasClickAction())
        type(str(R.string.settings_schedule_start), "25:00")
        type(str(R.string.settings_schedule_end), "24:00")
        // A start of 25:00 keeps Add disabled; the end 24:00 is accepted, as the final row shows.
        add.assertIsNotEnabled()
        // A one-digit hour is accepted and shown padded, as 07:30.
        type(str(R.string.settings_schedule_start), "7:30")
        // The new row lists Tue through Sun, so this tap takes Monday out of the selection.
        tap("Mon")
        add.assertIsEnabled().performClick()
        shows("Everything"); shows("Block during · Tue, Wed, Thu, Fri, Sat, Sun · 07:30–24:00")
    }

    @Test
    fun rotateTokenAfterConfirm() {
        open(str(R.string.settings_token))
        // The current token is shown before rotation.
        shows("tok-home-1")
        // Rotation waits for a confirm step; the warning must show first.
        tap(str(R.string.settings_token_rotate))
        shows(str(R.string.settings_token_rotate_warning))
        tap(str(R.string.settings_token_rotate_confirm))
        shows(str(R.string.settings_token_rotated))
        // The old token must not appear in the texts read at this point, while a new value
        // starting with "tok-" is shown.
        assertFalse(texts().contains("tok-home-1"))
        shows("tok-")
    }

    @Test
    fun planGatedWriteShowsServerMessage() {
        // carol signs in without the picker, and her pause write is refused with a server message
        // that stays until dismissed.
        open(str(R.string.settings_pause), "carol@example.com", pick = null)
        tap(str(R.string.settings_pause_minutes, 10))
        shows("Upgrade to unlock it.")
        tap(str(R.string.settings_dismiss))
        gone("Upgrade to unlock it.")
    }

    @Test
    fun expiredSessionOnLoadOrWriteReturnsToSignIn() {
        // Stops at the Home screen without opening Settings yet.
        launchSignedIn(); tap("Home"); waitFor(str(R.string.home_open_settings))
        StubBackend.reset() // ends every session
        // The session ended, so loading Settings returns to the sign-in form.
        tap(str(R.string.home_open_settings))
        waitFor(str(R.string.login_email_label))
        open(str(R.string.settings_pause), again = true)
        // The session is ended again after the load, so the write below is the call that meets the
        // expired session.
        StubBackend.reset()
        tap(str(R.string.settings_pause_minutes, 10))
        waitFor(str(R.string.login_email_label))
    }
}
