/*
 * Tests SettingsViewModel directly against StubBackend. Its OkHttp interceptor can fail every
 * request with an IOException when online is false, or hold requests on a latch while gate is set.
 * model logs in before it applies the up flag, so the token is valid even when the model's first
 * load fails offline. until idles the Robolectric main looper and polls the model's state until a
 * condition holds, failing after 15 seconds with the last state in the message.
 */
package com.obvifen.app.settings

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.AppTest
import com.obvifen.app.SettingsViewModel
import com.obvifen.app.SettingsUiState
import com.obvifen.app.api.ApiClient
import com.obvifen.app.api.ApiResult
import com.obvifen.app.data.TokenStore
import java.io.IOException
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The view-model rules the Settings sections rest on, against the stand-in with a network that can be cut. */
@RunWith(AndroidJUnit4::class)
class SettingsViewModelTest : AppTest() {
    /**
     * Volatile because the interceptor reads these on OkHttp's threads while the test thread
     * writes them.
     */
    @Volatile private var online = true
    @Volatile private var gate: CountDownLatch? = null // holds requests back while set
    private val api = ApiClient("https://backend.example", OkHttpClient.Builder()
        .addInterceptor { gate?.await(); if (online) it.proceed(it.request()) else throw IOException("offline") }.build())

    /** Signs [email] in, then builds the model of instance [id] (which starts loading) with the network [up] or not. */
    private fun model(up: Boolean = true, email: String = "alice@example.com", id: Long = 1): SettingsViewModel {
        val store = TokenStore.create(context)
        store.token = (api.login(email, email.substringBefore('@') + "-pass") as ApiResult.Success).value.token
        online = up
        // Building the model starts the first load.
        return SettingsViewModel(store, api, id)
    }

    /** Runs the main looper until [cond] holds for the model's state. */
    private fun SettingsViewModel.until(cond: (SettingsUiState) -> Boolean): SettingsUiState {
        val end = System.currentTimeMillis() + 15_000
        while (!cond(uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${uiState.value}" }
            // Idling runs tasks posted to the main looper, which do not run on their own in the
            // test; the sleep lets network threads progress.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        return uiState.value
    }

    @Test
    fun instanceLoadFailureRetriesAndWriteReportsNetworkError() {
        val vm = model(up = false)
        vm.until { it.loadFailed }
        vm.addBlockRule("x.example.org", false)
        // While offline, a write fails with the network flag set and busy cleared.
        vm.until { it.actionErrorNetwork && !it.busy }
        online = true
        // After the network comes back, refreshAll reloads, clearing loadFailed.
        vm.refreshAll()
        val s = vm.until { it.instance != null }
        // The instance starts with one blocklist entry; the failed offline add left nothing on the
        // server.
        assertEquals(listOf("ads.example.net"), s.blocklist.map { it.domain })
        assertTrue(!s.loadFailed)
    }

    @Test
    fun oneWriteAtATimeAndDeletePatchesLocally() {
        val vm = model()
        vm.until { it.instance != null }
        // Set after the load, so only the writes below are held.
        gate = CountDownLatch(1)
        vm.addBlockRule("a.example.org", false)
        vm.addBlockRule("b.example.org", false) // dropped: a write is in flight
        // Releases the first write; the second was never sent.
        gate!!.countDown()
        val rows = vm.until { s -> s.blocklist.any { it.domain == "a.example.org" } }.blocklist
        // The new rule follows the existing one, and b.example.org is absent.
        assertEquals(listOf("ads.example.net", "a.example.org"), rows.map { it.domain })
        vm.deleteBlockRule(rows[0].id)
        // Deleting the first row leaves only a.example.org.
        assertEquals(listOf("a.example.org"), vm.until { it.blocklist.size == 1 }.blocklist.map { it.domain })
    }

    @Test
    fun paymentRequiredSetsPlanGated() {
        // carol's instance is 4, loaded under her own login.
        val vm = model(email = "carol@example.com", id = 4)
        vm.until { it.instance != null }
        vm.setPause(10)
        // The pause write is refused, which sets planGated and leaves an actionError containing
        // "Upgrade".
        assertTrue(vm.until { it.planGated }.actionError!!.contains("Upgrade"))
    }
}
