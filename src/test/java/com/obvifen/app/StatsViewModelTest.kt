/*
 * Tests StatsViewModel against the backend over a real OkHttp client whose interceptor records
 * each request URL and can hold one request back. This shows that a log page superseded by a newer
 * request is dropped, and that a blank search adds no search parameter. A second test checks the
 * row cap on logHasMore using plain StatsUiState values.
 */
package com.obvifen.app

import android.os.Looper.getMainLooper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.api.QueryLogRow
import com.obvifen.app.data.TokenStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StatsViewModelTest : AppTest() {
    /**
     * The condition is checked after each idle of the main looper, and the loop fails the test
     * once fifteen seconds pass.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (shadowOf(getMainLooper()).idle().let { !cond() }) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    @Test
    fun dropsSupersededLogAndSendsBlankSearchAsNone() {
        sendQueries("tok-home-1", "example.com", "ads.example.net")
        val tokens = TokenStore.create(context)
        tokens.token = (ApiClient(BuildConfig.BASE_URL).login("alice@example.com", "alice-pass") as ApiResult.Success).value.token
        // The first "all" page is held back until the "block" page that superseded it has arrived.
        val gate = CountDownLatch(1)
        // Interceptors run on OkHttp's threads, so the flag is atomic, and only the first request
        // with action=all waits on the gate.
        val first = AtomicBoolean(true)
        // Written from network threads while the test thread reads it.
        val urls = CopyOnWriteArrayList<HttpUrl>()
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.also { urls += it }
            if (url.queryParameter("action") == "all" && first.getAndSet(false)) gate.await()
            chain.proceed(chain.request())
        }.build()
        val vm = StatsViewModel(tokens, ApiClient(BuildConfig.BASE_URL, client), 1L)
        vm.setLogAction("block")
        // At this point the block page has loaded while the all page is still held.
        idleUntil { !vm.uiState.value.logLoading }
        gate.countDown()
        // A dropped response changes no flag the test could wait on, so it idles in fixed steps
        // for about half a second before checking.
        repeat(20) { Thread.sleep(25); shadowOf(getMainLooper()).idle() }
        assertEquals(listOf("ads.example.net"), vm.uiState.value.logRows.map { it.qname })

        vm.setLogSearch("  ")
        vm.submitLogSearch()
        idleUntil { !vm.uiState.value.logLoading }
        // The last recorded URL is the request made by the blank search.
        assertNull(urls.last().queryParameter("search"))
    }

    @Test
    fun logPagingStopsAtRowCap() {
        val row = QueryLogRow("2025-01-01T00:00:00Z", "a.example", "allowed")
        // With 9,999 rows and 25,000 in total, more pages remain; at 10,000 rows paging stops even
        // though the total is larger.
        assertTrue(StatsUiState(logRows = List(9_999) { row }, logTotal = 25_000).logHasMore)
        assertFalse(StatsUiState(logRows = List(10_000) { row }, logTotal = 25_000).logHasMore)
    }
}
