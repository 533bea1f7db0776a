// The start: the stand-in backend and the app's MainActivity in Robolectric (the phone's stand-in); prints each screen's texts and writes its PNG to target/screens/.
package com.obvifen.stub

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvifen.app.MainActivity
import com.obvifen.app.R
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        show("1-start")
        val email = System.getProperty("email") ?: return
        val a = rule.activity
        AppHost.signIn(rule, email, System.getProperty("password", ""),
            Triple(a.getString(R.string.login_email_label), a.getString(R.string.login_password_label), a.getString(R.string.login_button)))
        // Signed in: the sign-in screen is gone; refused: its Sign in button is enabled again, with the app's message.
        rule.waitUntil(15_000) {
            a.getString(R.string.login_stay_signed_in) !in AppHost.texts(rule) ||
                rule.onAllNodes(hasText(a.getString(R.string.login_button)) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        show("2-signed-in")
    }

    private fun show(name: String) {
        rule.waitForIdle()
        val file = File("target/screens/$name.png")
        AppHost.screenshot(rule.activity, file)
        println("== screen $name (${file.path})")
        AppHost.texts(rule).forEach { println("   $it") }
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() = StubBackend.ensureStarted()
    }
}
