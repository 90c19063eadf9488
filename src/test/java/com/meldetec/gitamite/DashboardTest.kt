/*
 * Robolectric tests of the Dashboard. One test taps each card and checks that the screen it opens
 * replaces the Dashboard. The other drives the Preferences screen's switch and clear buttons and
 * checks what they leave in shared preferences. Both log in against the local portal through the
 * helpers in Portal.kt and wait on texts or toasts.
 */
package com.meldetec.gitamite

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    @get:Rule
    val compose = appComposeRule()

    @Test
    fun everyCardOpensItsScreen() {
        val scenario = compose.logIn()
        // Each pair maps a card label to the title its screen shows. They differ only where the
        // title is not the card's text, e.g. App Preferences opens a screen titled Preferences.
        listOf(
            "Attendance" to "Attendance", "Timetable" to "Timetable", "Courses" to "Courses",
            "Course structure" to "Course structure", "Academic track" to "Academic Track",
            "Notice board" to "Notice board", "Results" to "Results", "CDL Downloads" to "CDL Downloads",
            "App Preferences" to "Preferences",
        ).forEach { (card, title) ->
            compose.waitForText("Dashboard")
            compose.onNodeWithText(card).performScrollTo().performClick()
            compose.waitForText(title)
            // The Dashboard title is gone from the tree, which shows that navigation replaced the
            // screen rather than drawing over it.
            assertTrue(compose.onAllNodesWithText("Dashboard").fetchSemanticsNodes().isEmpty())
            // Back returns to the Dashboard, and the next turn of the loop waits for it before
            // tapping the next card.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        // Waits for the last screen's writes to have shown (see waitForText).
        compose.waitForText("Dashboard")
    }

    @Test
    fun preferencesSwitchAndClearButtonsChangeTheStoredData() {
        compose.open("App Preferences")
        compose.waitForText("Auto Login")
        // commit() writes synchronously, so the timetable key surely exists before Clear Widget
        // Data is expected to remove it.
        prefs().edit().putString("timetable", "[]").commit()
        val switch = compose.onNode(isToggleable())
        switch.assertIsOff()
        switch.performClick()
        compose.waitForToast("Auto login enabled")
        switch.assertIsOn()
        // The switch is checked through the autoLogin key's presence. Turning it off must remove
        // the key, as the assertFalse below requires, not just store false.
        assertTrue(prefs().contains("autoLogin"))
        switch.performClick()
        compose.waitForToast("Auto login disabled")
        switch.assertIsOff()
        assertFalse(prefs().contains("autoLogin"))

        compose.onNodeWithText("Clear Login Data").performClick()
        compose.waitForToast("Login data cleared")
        assertFalse(prefs().contains("glearn_username") || prefs().contains("glearn_password"))
        compose.onNodeWithText("Clear Widget Data").performClick()
        compose.waitForToast("Widget data cleared")
        assertFalse(prefs().contains("timetable"))
    }
}
