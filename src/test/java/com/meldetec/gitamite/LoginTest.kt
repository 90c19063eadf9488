/*
 * Robolectric tests of the Login screen: its layout, a good login, a wrong password, an
 * unreachable server, the password eye and auto login. Tests that touch the network set the
 * gitamite.portal system property, which PortalRedirect reads on every request. The @After hook
 * points it back at the local portal, so a test that aimed it at a dead port does not pass that on
 * to the next test. Failures are observed as Robolectric toasts and as the texts that return once
 * the spinner goes.
 */
package com.meldetec.gitamite

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * Runs after every test, even one that fails, so the portal address is always restored.
     */
    @After
    fun usePortal() = Portal.use()

    @Test
    fun startShowsTheLoginScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Username").assertIsDisplayed()
        compose.onNodeWithText("Password").assertIsDisplayed()
        compose.onNodeWithText("Login").assertIsDisplayed()
        // The logo's circle stands above the credentials card.
        val logo = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Image)).fetchSemanticsNode()
        // The comparison uses root-space bounds: the logo's bottom must be at or above the
        // username field's top, where circleConstraintBlock places it relative to the card.
        assertTrue(logo.boundsInRoot.bottom <= compose.onNodeWithText("Username").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun rightCredentialsAreSavedAndOpenTheDashboard() {
        compose.logIn()
        compose.waitForText("Attendance")
        compose.onNodeWithText("Dashboard").assertIsDisplayed()
        // A successful login stores the credentials under glearn_username and glearn_password, the
        // same keys the auto-login test below writes by hand.
        assertEquals(Portal.STUDENT, prefs().getString("glearn_username", null))
        assertEquals(Portal.PASSWORD, prefs().getString("glearn_password", null))
    }

    @Test
    fun wrongPasswordToastsAndStaysOnLogin() {
        compose.logIn(password = "wrong")
        compose.waitForToast("Invalid Credentials")
        // Login closed the keyboard that the tap on a field had shown.
        assertFalse(shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // The spinner gives way to the label again.
        compose.waitForText("Login")
        compose.onNodeWithText("Username").assertIsDisplayed()
        // A failed login leaves no username stored.
        assertFalse(prefs().contains("glearn_username"))
    }

    @Test
    fun unreachableServerToastsUnableToLogin() {
        ActivityScenario.launch(MainActivity::class.java)
        // Nothing listens on port 1 of this machine.
        System.setProperty("gitamite.portal", "http://127.0.0.1:1")
        compose.submit(Portal.STUDENT, Portal.PASSWORD)
        compose.waitForToast("Unable to Login")
        compose.waitForText("Login")
        compose.onNodeWithText("Username").assertIsDisplayed()
    }

    @Test
    fun eyeShowsAndHidesThePassword() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Password").performTextReplacement("secret")
        // The password field masks its text, so while it is hidden no node carries the plain text.
        assertTrue(compose.onAllNodesWithText("secret").fetchSemanticsNodes().isEmpty())
        // onNode needs exactly one match, so the eye must stay the only toggleable node on this
        // screen.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("secret").assertIsDisplayed()
        compose.onNode(isToggleable()).performClick()
        assertTrue(compose.onAllNodesWithText("secret").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun autoLoginOpensTheDashboardByItself() {
        // Set before launch: with autoLogin and both credentials stored, the activity logs in on
        // start without any tap.
        Portal.use()
        prefs().edit().putBoolean("autoLogin", true).putString("glearn_username", Portal.STUDENT)
            .putString("glearn_password", Portal.PASSWORD).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Dashboard")
        // Finding a card label shows that the Dashboard's content has loaded, not only its title.
        compose.onNodeWithText("App Preferences").assertExists()
    }
}
