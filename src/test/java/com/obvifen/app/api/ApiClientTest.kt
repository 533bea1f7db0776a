/*
 * Calls ApiClient directly against the backend, reset to its seed before each test, and checks
 * each endpoint group: sign-in errors, gathered instance pages, blocklist rules and import,
 * schedules, pause, and statistics after DNS-over-HTTPS queries. The ok helper turns any
 * non-success result into a failed assertion that shows that result.
 */
package com.obvifen.app.api

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.AppTest
import com.obvifen.app.vpn.DohCodec
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Type

@RunWith(AndroidJUnit4::class)
class ApiClientTest : AppTest() {
    private val api = ApiClient("https://app.vendor.example")

    private fun <T> ok(r: ApiResult<T>): T = (r as? ApiResult.Success)?.value ?: throw AssertionError("not a success: $r")

    private fun token(email: String = "alice@example.com", password: String = "alice-pass") = ok(api.login(email, password)).token

    /**
     * A wrong password and an unknown session token both give 401, and an unverified account gives
     * 403 with the server's message kept intact.
     */
    @Test fun signIn() {
        assertTrue(token().isNotBlank())
        assertEquals(401, (api.login("alice@example.com", "nope") as ApiResult.HttpError).code)
        assertEquals(ApiResult.HttpError(403, "Please confirm your email address first; we sent you a link."), api.login("dave@example.com", "dave-pass"))
        assertEquals(401, (api.listInstances("stale") as ApiResult.HttpError).code)
    }

    @Test fun instancesGatherAllPages() {
        // The returned list holds 130 instances, ids 101 to 230 in order, so listInstances must
        // follow every page.
        val items = ok(api.listInstances(token("erin@example.com", "erin-pass"))).items
        assertEquals((101L..230L).toList(), items.map { it.id })
    }

    /**
     * The seeded rule stays after the added one is deleted, and adding a rule to another account's
     * instance 4 is refused with 402.
     */
    @Test fun blocklistAddDeleteAndPlanGate() {
        val t = token()
        val rule = ok(api.addBlockRule(t, 1, "tracker.example.com", true))
        assertTrue(ok(api.listBlocklist(t, 1)).any { it.id == rule.id && it.includeSubdomains })
        ok(api.deleteBlockRule(t, 1, rule.id))
        assertEquals(listOf("ads.example.net"), ok(api.listBlocklist(t, 1)).map { it.domain })
        val gated = api.addBlockRule(token("carol@example.com", "carol-pass"), 4, "x.example.com", false)
        assertEquals(402, (gated as ApiResult.HttpError).code)
    }

    @Test fun importDryRunThenCommit() {
        val t = token()
        // The text holds 150 valid names plus one invalid line and a repeat of the first name, so
        // the counts are 150 added, 1 duplicate and 1 rejected, and the rejected line is number
        // 151.
        val text = (1..150).joinToString("\n") { "d$it.example.org" } + "\nnot a domain\nd1.example.org"
        val dry = ok(api.importBlocklist(t, 1, text, dryRun = true))
        assertTrue(dry.dryRun)
        assertEquals(mapOf("added" to 150, "duplicates" to 1, "rejected" to 1), dry.counts)
        assertEquals(listOf(151), dry.rejected.map { it.line })
        // The dry run changes nothing, so only the seeded rule is listed; after the commit, the
        // 150 new rules plus that seed give 151 distinct ids.
        assertEquals(1, ok(api.listBlocklist(t, 1)).size)
        assertEquals(false, ok(api.importBlocklist(t, 1, text, dryRun = false)).dryRun)
        assertEquals(151, ok(api.listBlocklist(t, 1)).map { it.id }.toSet().size)
        assertTrue(ok(api.exportBlocklist(t, 1)).contains("d150.example.org"))
    }

    @Test fun schedules() {
        val t = token()
        // The new schedule runs from minute 60 to 420. Listing puts the seeded schedule, 1200 to
        // 1380, first and enabled, with the new one second and disabled.
        val s = ok(api.addSchedule(t, 1, ScheduleAdd("category", "adult", 96, 60, 420, "block_during")))
        ok(api.setScheduleEnabled(t, 1, s.id, false))
        val list = ok(api.listSchedules(t, 1))
        assertEquals("UTC", list.tz)
        assertEquals(listOf(true, false), list.items.map { it.enabled })
        assertEquals(listOf(1200 to 1380, 60 to 420), list.items.map { it.startMin to it.endMin })
        ok(api.deleteSchedule(t, 1, s.id))
        assertEquals(1, ok(api.listSchedules(t, 1)).items.size)
    }

    @Test fun pauseAndResume() {
        val t = token()
        assertEquals(false, ok(api.getPause(t, 1)).paused)
        val p = ok(api.setPause(t, 1, 30))
        // A 30-minute pause starts at 1,800 seconds, so secondsLeft is that figure less the time
        // elapsed since the call.
        assertTrue(p.paused && p.state!!.secondsLeft in 1790..1800)
        assertTrue(ok(api.getPause(t, 1)).paused)
        ok(api.clearPause(t, 1))
        assertEquals(false, ok(api.getPause(t, 1)).paused)
    }

    @Test fun metricsAfterDohQueries() {
        val http = OkHttpClient()
        // Four queries go through instance 1's resolver token, two of them for the blocked domain,
        // so the totals read 4 queries, 2 blocked and a 0.5 rate, while instance 2 stays at zero.
        for (n in listOf("ads.example.net", "example.com", "www.example.com", "ads.example.net")) {
            val q = Message.newQuery(Record.newRecord(Name.fromString("$n."), Type.A, DClass.IN)).toWire()
            http.newCall(DohCodec.buildRequest("https://dns.upstream.example/dns-query/tok-home-1", q)).execute().use { assertEquals(200, it.code) }
        }
        val t = token()
        val o = ok(api.statsOverview(t, "24h", 1))
        assertEquals(StatsTotals(4, 2, 2, 0.5), o.totals)
        assertEquals(listOf(BlockedDomainCount("ads.example.net", 2)), o.topBlockedDomains)
        assertEquals(listOf(CategoryCount("custom", 2)), o.topCategories)
        assertEquals(0, ok(api.statsOverview(t, "24h", 2)).totals.queries)
        // A page of one row still reports the total of 2 blocked rows.
        val blocked = ok(api.statsLog(t, "24h", "block", 1, page = 1, perPage = 1))
        assertEquals(2L to listOf("ads.example.net"), blocked.total to blocked.items.map { it.qname })
        // The search, with spaces around it, matches both example.com names, newest first, and
        // leaves out ads.example.net.
        assertEquals(listOf("www.example.com", "example.com"), ok(api.statsLog(t, "24h", "all", null, 1, search = " example.com ")).items.map { it.qname })
    }
}
