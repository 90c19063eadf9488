/*
 * Robolectric tests of the home-screen widget. render composes the Glance widget into RemoteViews
 * at a fixed size, applies them to a host view and flattens its text views, list rows included,
 * into strings. The tests write a timetable and expect today's day with its period and subject
 * pairs, start with no timetable and wait for the widget to fetch and save one, and check how
 * getUiData pairs header periods with a weekday row. Expected values depend on the machine's
 * current weekday, read from Calendar.
 */
package com.meldetec.gitamite.widgets

import android.appwidget.AppWidgetHostView
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldetec.gitamite.Portal
import com.meldetec.gitamite.prefs
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Indexed by Calendar's DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 and Saturday 7.
     */
    private val days = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

    /** Renders the widget as the launcher does on an update, into a host view, and reads its texts. */
    private fun render(): List<String> {
        val views = runBlocking {
            // compose is a suspend function, so runBlocking holds the test thread until the
            // RemoteViews exist.
            MyAppWidgetReceiver().glanceAppWidget.compose(context, size = DpSize(300.dp, 500.dp))
        }
        // Runs the apply that the composition's state writes posted (see appComposeRule).
        shadowOf(Looper.getMainLooper()).idle()
        return texts(views.apply(context, AppWidgetHostView(context)))
    }

    /**
     * The order of the branches matters: an AdapterView is also a ViewGroup, and its rows are read
     * through the adapter's getView, not through its children.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is AdapterView<*> -> (0 until view.adapter.count).flatMap { texts(view.adapter.getView(it, null, view)) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTodaysSubjectsFromTheSavedTimetable() {
        // A header row, then rows for Monday to Saturday, e.g. "Monday", "Monday first", "Monday
        // second", "2". Sunday has no row.
        val rows = listOf(listOf("Day", "P1", "P2", "Hours")) +
            days.drop(1).map { listOf(it, "$it first", "$it second", "2") }
        prefs().edit().putString("timetable", org.json.JSONArray(rows).toString()).commit()
        val weekend = today == Calendar.SUNDAY || today == Calendar.SATURDAY
        // On Sunday and Saturday the period labels still show, paired with empty subjects; the
        // last test shows getUiData yields blanks for days 1 and 7.
        val subjects = if (weekend) listOf("", "") else listOf("${days[today - 1]} first", "${days[today - 1]} second")
        // The expected order is the day name, then each period label followed by its subject.
        assertEquals(listOf(days[today - 1], "P1", subjects[0], "P2", subjects[1]), render())
    }

    @Test
    fun fetchesAndSavesTheTimetableWhenNoneIsSaved() {
        Portal.use()
        prefs().edit().putString("glearn_username", Portal.STUDENT).putString("glearn_password", Portal.PASSWORD).commit()
        // With no timetable saved, the first render shows nothing. The stored credentials let the
        // background fetch log in.
        assertEquals(emptyList<String>(), render())
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms, for up to 20 seconds, until the timetable key appears, because the
        // fetch runs off this thread.
        while (!prefs().contains("timetable") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val shown = render()
        // Only the first two texts are fixed: today's name and the first period label of the
        // portal's timetable.
        assertEquals(listOf(days[today - 1], "09:00-09:50"), shown.take(2))
        assertTrue(shown.contains("11:00-11:50"))
        // Runs the apply of the widget state written with the fetched timetable (see waitForText).
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun uiDataPairsTheHeaderPeriodsWithTheWeekdaysRow() {
        // Monday's row has an extra fifth cell, and the header ends with Hours. The expected pairs
        // show that only P1 and P2 are paired and both extras are dropped.
        val timetable = listOf(
            listOf("Day", "P1", "P2", "Hours"),
            listOf("Monday", "Maths", "Physics", "2", "extra"),
            listOf("Tuesday", "Chemistry", "Biology", "2"),
        )
        // Calendar's weekdays: 1 is Sunday, 2 Monday, 7 Saturday.
        assertEquals(listOf("P1" to "Maths", "P2" to "Physics"), getUiData(timetable, 2))
        // Day 3 is Tuesday, so its row supplies the subjects, e.g. P1 with Chemistry.
        assertEquals(listOf("P1" to "Chemistry", "P2" to "Biology"), getUiData(timetable, 3))
        // Sunday (1) and Saturday (7) keep the period labels and pair each with an empty string.
        assertEquals(listOf("P1" to "", "P2" to ""), getUiData(timetable, 1))
        assertEquals(listOf("P1" to "", "P2" to ""), getUiData(timetable, 7))
    }
}
