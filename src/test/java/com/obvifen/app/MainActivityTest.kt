/*
 * Checks that a fresh launch with nothing stored opens the sign-in screen.
 */
package com.obvifen.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsOnSignInScreen() {
        launch()
        waitFor(str(R.string.login_create_account))
        waitFor(str(R.string.login_email_label))
    }
}
