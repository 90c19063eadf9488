/*
 * Robolectric tests that open each Dashboard screen against the local portal and check what it
 * draws from the portal's pages: rows, grids, cards, a semester picker, notices, a results link
 * and a CDL download. Other tests break the session or the connection to check recovery: a cleared
 * cookie store, a dead port, and pages without the elements a screen parses. All waits go through
 * waitForText and waitForToast, so each test ends only after the app's last background write has
 * shown.
 */
package com.meldetec.gitamite

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldetec.gitamite.helper.requests
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * Waits for each text in turn, so it fails only if some text never appears within
     * waitForText's timeout.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { compose.waitForText(it) }

    /**
     * Checks absence once, without waiting, so it means something only after a wait has shown the
     * screen's content.
     */
    private fun assertNotShown(text: String) =
        assertTrue(compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    @Test
    fun attendanceShowsSubjectRowsAndTotal() {
        compose.open("Attendance")
        assertShown("Compiler Design", "86", "Computer Networks", "78", "Operating Systems", "91", "Total", Portal.STUDENT)
    }

    @Test
    fun timetableShowsTheGridWithCourseNames() {
        compose.open("Timetable")
        assertShown("Day", "09:00-09:50", "Monday", "Compiler Design", "Technical Writing")
        // The grid's cells show course names; the course code must not appear on its own.
        assertNotShown("CSE301")
    }

    @Test
    fun timetableLogsInAgainWhenTheSessionHasExpired() {
        compose.logIn()
        compose.waitForText("Dashboard")
        // Clearing the cookies ends the session, so the screen's first request meets the login
        // page. The timetable still appearing shows that the screen logged in again.
        requests.clearCookieManager()
        compose.onNodeWithText("Timetable").performClick()
        assertShown("Monday", "Compiler Design")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun timetableToastsAndDropsItsSpinnerWhenThePortalIsUnreachable() {
        compose.logIn()
        compose.waitForText("Dashboard")
        // Nothing listens on port 1 of this machine.
        System.setProperty("gitamite.portal", "http://127.0.0.1:1")
        // The Dashboard is already loaded, so only the Timetable screen's requests go to the dead
        // port.
        compose.onNodeWithText("Timetable").performClick()
        compose.waitForToast("Error has occured")
        // The spinner is matched by its indeterminate progress semantics, since it has no text.
        compose.waitUntilDoesNotExist(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), 20_000)
    }

    @Test
    fun coursesListsSemestersWithTheirCourses() {
        compose.open("Courses")
        assertShown("Semester V", "Compiler Design", "Computer Networks", "Semester IV", "Operating Systems", "Core")
    }

    @Test
    fun courseStructureShowsACardPerCourse() {
        compose.open("Course structure")
        // Code and type share one line, joined by a middle dot, and credits carry a label, as
        // CourseStructureScreen draws each card.
        assertShown("Technical Writing", "HSE201 · Humanities", "Credits: 2", "CSE301 · Core", "Credits: 4")
    }

    @Test
    fun academicTrackListsTheChosenSemestersGrades() {
        compose.open("Academic track")
        compose.waitForText("Semester")
        compose.onNodeWithText("Semester").performClick()
        assertShown("Semester 1")
        compose.onNodeWithText("Semester 2").performClick()
        // Choosing Semester 2 must show its grades and leave out the courses of another semester.
        assertShown("Data Structures", "O")
        assertNotShown("Engineering Physics")
    }

    @Test
    fun noticeBoardShowsTheFirstTwentyNotices() {
        compose.open("Notice board")
        assertShown("Library hours extended during examinations", "01-12-2026", "Campus recruitment results")
        // A notice beyond the first twenty on the page must not be shown.
        assertNotShown("Convocation registrations")
    }

    @Test
    fun resultsListEventsAndATapOpensTheResultsSite() {
        val scenario = compose.open("Results")
        assertShown("B.Tech V semester results", "14 Dec 2026", "Examination cell", "10:00 AM")
        // Tapping an event starts an ACTION_VIEW intent, which Robolectric records instead of
        // opening a browser, so nextStartedActivity can read it.
        compose.onNodeWithText("M.Tech III semester results").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://results.gitam.edu/", intent.dataString)
        }
    }

    @Test
    fun cdlDownloadSavesUnderItsNameAndRefusesANameOutsideDownloads() {
        compose.open("CDL Downloads")
        compose.waitForText("Academic calendar")
        compose.onNodeWithText("Academic calendar").performClick()
        compose.waitForToast("Download complete")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The file is saved under the link's file name, not its label, with the page's content as
        // its text.
        assertEquals("Academic calendar 2026-27", File(downloads, "academic-calendar.txt").readText())

        compose.onNodeWithText("Old circular").performClick()
        compose.waitForToast("Cannot download file")
        // This entry's name would place the file outside Downloads. The test checks for the
        // refusal toast and that nothing was written in Downloads' parent.
        assertFalse(File(downloads.parentFile, "old-circular.txt").exists())
    }

    @Test
    fun pagesWithoutTheirElementsToastAndShowNothing() {
        val scenario = compose.logIn()
        // Each card is paired with the toast its screen shows on a parse failure. The texts differ
        // between screens, so each must match its own.
        listOf(
            "Attendance" to "Error has occured", "Courses" to "Error occured", "Course structure" to "Error occured",
            "Academic track" to "Error occured",
        ).forEach { (card, toast) ->
            compose.waitForText("Dashboard")
            // Without a session every student page is the login form.
            requests.clearCookieManager()
            // Cleared so that an earlier toast with the same text cannot satisfy waitForToast
            // before this screen has failed.
            ShadowToast.reset()
            compose.onNodeWithText(card).performScrollTo().performClick()
            compose.waitForToast(toast)
            assertNotShown("Compiler Design")
            assertNotShown("Library hours extended during examinations")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        // Waits for the last screen's writes to have shown (see waitForText).
        compose.waitForText("Dashboard")
    }
}
