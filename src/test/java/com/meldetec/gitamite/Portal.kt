package com.meldetec.gitamite

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The stand-in portal (stubs/PortalServer.java), started once for the test run on a free port. */
object Portal {
    const val STUDENT = "121910301001"
    const val PASSWORD = "gitam@123"

    val url: String by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/PortalServer.java", "0", "stubs/portal-data.txt")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine()
    }

    fun use() {
        System.setProperty("gitamite.portal", url)
    }
}

/**
 * createEmptyComposeRule, with the main looper run once more after its teardown. The teardown
 * cancels the animations still running (the Login screen's text fields have some), and their last
 * state writes make Compose's snapshot applier post itself to the main looper through
 * AndroidUiDispatcher.Main, one dispatcher for the whole JVM. Robolectric clears the main looper
 * after each test: a post lost that way leaves that dispatcher marked as scheduled for good, so
 * later tests' writes from background threads are applied only by chance, and a test that waits
 * for one never gets idle.
 */
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule().let { rule ->
    object : ComposeTestRule by rule {
        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() = try {
                rule.apply(base, description).evaluate()
            } finally {
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}

fun prefs() = ApplicationProvider.getApplicationContext<Context>().let {
    it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE)
}

/**
 * Waits for the text, and so for the state write that shows it. A test ends only after the app's
 * last write from a background thread has shown: one still pending when Robolectric clears the main
 * looper leaves Compose's snapshot applier stuck, and the next test never idle.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000) =
    waitUntilAtLeastOneExists(hasText(text), timeout)

/** Starts MainActivity against the stand-in portal and logs in as a user would. */
fun ComposeTestRule.logIn(user: String = Portal.STUDENT, password: String = Portal.PASSWORD): ActivityScenario<MainActivity> {
    Portal.use()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    // A tap on a field focuses it and shows the keyboard. Robolectric's activity reports as its
    // current focus only the view that a test gives it.
    onNodeWithText("Password").performClick()
    scenario.onActivity { shadowOf(it).setCurrentFocus(it.window.decorView.findFocus()) }
    submit(user, password)
    return scenario
}

/** Types the credentials into the Login screen and taps Login. */
fun ComposeTestRule.submit(user: String, password: String) {
    onNodeWithText("Username").performTextReplacement(user)
    onNodeWithText("Password").performTextReplacement(password)
    onNodeWithText("Login").performClick()
}

/** Logs in, then taps the Dashboard card with this label. */
fun ComposeTestRule.open(card: String): ActivityScenario<MainActivity> {
    val scenario = logIn()
    waitForText(card)
    onNodeWithText(card).performScrollTo().performClick()
    return scenario
}

fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(20_000) {
        // Toasts are posted to the main looper, which waitUntil does not run by itself.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }
