// Stand-in for the phone: runs the app's real MainActivity in Robolectric against StubBackend, tells what its screen shows and draws it to a PNG.
package com.obvifen.stub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File

object AppHost {
    /** Every text and field value on the screen, top to bottom. */
    fun texts(rule: SemanticsNodeInteractionsProvider): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Draws the activity's window into [file] as PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Waits until [text] shows (the app's network calls run on other threads). */
    fun waitFor(rule: ComposeTestRule, text: String, timeoutMs: Long = 15_000) {
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Signs in through the sign-in screen as a person would. */
    fun signIn(rule: ComposeTestRule, email: String, password: String, labels: Triple<String, String, String>) {
        rule.onNode(hasText(labels.first) and hasSetTextAction()).performTextInput(email)
        rule.onNode(hasText(labels.second) and hasSetTextAction()).performTextInput(password)
        rule.onNode(hasText(labels.third) and hasClickAction() and !hasSetTextAction()).performClick()
    }
}
