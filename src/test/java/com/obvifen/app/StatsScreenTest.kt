package com.obvifen.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.vpn.UpstreamResolver
import com.obvifen.stub.StubBackend
import java.net.InetAddress
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Type

/** Sends A queries for [names] to the stand-in's resolver with the app's UpstreamResolver, so they land in its query log. */
fun sendQueries(token: String, vararg names: String) {
    val r = UpstreamResolver(token, listOf(InetAddress.getByName("127.0.0.1"))) { true }
    names.forEach { r.resolve(Message.newQuery(Record.newRecord(Name.fromString("$it."), Type.A, DClass.IN)).toWire())!! }
    r.close()
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class StatsScreenTest : AppTest() {
    /** Log rows' second lines (time · action · category · client). */
    private fun rows() = texts().filter { it.endsWith("127.0.0.1") }

    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { cond() }

    @Test
    fun overviewLogFilterSearchMoreAndExpiry() {
        sendQueries("tok-home-1", *Array(60) { "q${it + 1}.example.com" }, "ads.example.net", "malware.example.org", "tiktok.example.com")
        sendQueries("tok-kids-2", "example.com", "adult.example.org")
        launchSignedIn()
        waitFor(str(R.string.picker_title))
        click("Home")
        waitFor(str(R.string.home_open_stats))
        click(str(R.string.home_open_stats))
        // Only the chosen instance's queries count: 63 with 3 blocked.
        waitFor("4.8 %")
        assertTrue(texts().containsAll(listOf("63", "3", "tiktok  1", "ads.example.net  1")))

        click(str(R.string.stats_action_block))
        until { rows().size == 3 && rows().all { " · blocked · " in it } }
        rule.onNode(hasText(str(R.string.stats_search)) and hasSetTextAction()).performTextReplacement("malware")
        click(str(R.string.stats_search_go))
        until { rows().size == 1 && "malware.example.org" in texts() }

        // Page 1 holds the 50 newest rows; load more appends q13..q1 below them.
        rule.onNode(hasText(str(R.string.stats_search)) and hasSetTextAction()).performTextReplacement("")
        click(str(R.string.stats_action_all))
        val list = rule.onNode(hasScrollToIndexAction())
        waitFor("q60.example.com")
        list.performScrollToNode(hasText(str(R.string.stats_load_more)))
        click(str(R.string.stats_load_more))
        list.performScrollToNode(hasText("q1.example.com"))
        list.performScrollToNode(hasText("q14.example.com"))

        // The session ends on the server: the next refresh gets 401 and the app returns to sign-in.
        StubBackend.reset()
        click(str(R.string.stats_refresh))
        waitFor(str(R.string.login_create_account))
    }
}
