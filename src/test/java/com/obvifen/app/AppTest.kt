package com.obvifen.app

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvifen.stub.AppHost
import com.obvifen.stub.StubBackend
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule

/** Shared setup of the app's tests: the stand-in backend started once and reset to its seed before each test. */
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun resetBackend() = StubBackend.reset()

    @After fun close() { scenario?.close() }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Starts MainActivity as the launcher would. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitFor(text: String) = AppHost.waitFor(rule, text)

    fun texts() = AppHost.texts(rule)

    fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** Launches the app and signs in through its sign-in screen. */
    fun launchSignedIn(email: String = "alice@example.com", password: String = "alice-pass") {
        launch()
        AppHost.signIn(rule, email, password, Triple(str(R.string.login_email_label), str(R.string.login_password_label), str(R.string.login_button)))
    }

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = StubBackend.ensureStarted()
    }
}
