/*
 * Drives sign-in, instance choice and logout through the UI and checks what TokenStore keeps
 * between launches. The last test builds an AppViewModel directly over an unreachable host and
 * polls its state while idling the main looper.
 */
package com.obvifen.app

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.api.ApiClient
import com.obvifen.app.data.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2 and 11: sign in, pick an instance, end the session. */
@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    /**
     * A new TokenStore is created on every read, so assertions see what the app has written.
     */
    private val store get() = TokenStore.create(context)
    private val home get() = str(R.string.home_open_stats) // a label only Home shows

    private fun submit(email: String, password: String) {
        rule.onNode(hasText(str(R.string.login_email_label)) and hasSetTextAction()).performTextReplacement(email)
        rule.onNode(hasText(str(R.string.login_password_label)) and hasSetTextAction()).performTextReplacement(password)
        // Excluding nodes with a set-text action keeps a text field that shares the button's text
        // from matching as well.
        rule.onNode(hasText(str(R.string.login_button)) and hasClickAction() and !hasSetTextAction()).performClick()
    }

    private fun signIn(email: String, password: String) = launch().also { submit(email, password) }

    /**
     * With two instances the picker appears. Choosing one stores its id, and a relaunch with the
     * stored token and id goes straight to Home.
     */
    @Test fun pickOneOfTwoThenNextStartSkipsSignIn() {
        val first = signIn("alice@example.com", "alice-pass")
        waitFor(str(R.string.picker_title))
        waitFor("Kids")
        click("Kids")
        waitFor(home)
        assertEquals(2L, store.instanceId)
        // Closed before relaunching so that only one activity runs.
        first.close()
        launch() // stored token and stored instance: straight to Home
        waitFor(home)
        assertTrue("Kids" in texts())
    }

    /**
     * Logout clears the stored token, so the next launch shows sign-in again.
     */
    @Test fun soleInstanceGoesHomeAndLogOutStaysSignedOut() {
        val first = signIn("bob@example.com", "bob-pass")
        waitFor(home)
        assertTrue("Laptop" in texts())
        click(str(R.string.home_logout))
        waitFor(str(R.string.login_create_account))
        assertNull(store.token)
        first.close()
        launch()
        waitFor(str(R.string.login_create_account))
    }

    @Test fun wrongPasswordAndUnverifiedEmail() {
        signIn("alice@example.com", "wrong")
        waitFor(str(R.string.login_error_invalid_credentials))
        // The second attempt is made on the same sign-in screen without relaunching.
        submit("dave@example.com", "dave-pass")
        waitFor("Please confirm your email address first") // the server's 403 message
    }

    /**
     * The server rejects the stored token at launch, and both the token and the instance id are
     * cleared.
     */
    @Test fun rejectedStoredSessionEndsWithExpiredMessage() {
        store.token = "sess-stale"
        store.instanceId = 1
        launch()
        waitFor(str(R.string.login_error_session_expired))
        assertNull(store.token)
        assertNull(store.instanceId)
    }

    @Test fun unreachableServerGivesNetworkErrors() {
        store.token = "sess-any"
        // A stored token makes the view model list instances at once, which fails with NETWORK;
        // the later failed login leaves the screen on PICKER.
        val vm = AppViewModel(store, ApiClient("https://nohost.invalid"), {})
        await { vm.uiState.value.instancesError == ListError.NETWORK }
        vm.login("alice@example.com", "alice-pass", true)
        await { vm.uiState.value.loginError == LoginError.Network && !vm.uiState.value.loginInProgress }
        assertEquals(Screen.PICKER, vm.uiState.value.screen)
    }

    /**
     * Background results reach the state only when Robolectric's main looper is idled, so each
     * round idles, checks, then sleeps 20 ms. After 500 rounds, about ten seconds of sleeping, the
     * test fails.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("condition not met")
    }
}
