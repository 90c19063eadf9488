package com.meldetec.gitamite

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Username").assertIsDisplayed()
        compose.onNodeWithText("Password").assertIsDisplayed()
        compose.onNodeWithText("Login").assertIsDisplayed()
    }

    @Test
    fun rightCredentialsAreSavedAndOpenTheDashboard() {
        compose.logIn()
        compose.waitForText("Attendance")
        compose.onNodeWithText("Dashboard").assertIsDisplayed()
        assertEquals(Portal.STUDENT, prefs().getString("glearn_username", null))
    }
}
