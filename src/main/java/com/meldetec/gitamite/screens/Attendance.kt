/*
 * Shows each subject's attendance as a name card and a progress card under a top bar, with a
 * spinner until data arrives. getAttendance fetches two pages with the shared requests client on
 * an IO coroutine. It scrapes the subject table into Attendance values, appends a Total row and
 * passes the list to a callback. The callback fills the list state and hides the spinner.
 */
package com.meldetec.gitamite.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.meldetec.gitamite.Background
import com.meldetec.gitamite.components.ProgressIndicator
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.helper.requests
import com.meldetec.gitamite.showToast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jsoup.Jsoup

/**
 * One scraped table row; each field is the cell text as it reads, and progress is not parsed as a
 * number.
 */
data class Attendance(
    val subjectCode: String,
    val subjectName: String,
    val progress: String
)

@Composable
fun AttendanceScreen() {
    /**
     * Starts true so the spinner shows on first composition; only the getAttendance callback sets
     * it false.
     */
    var progressIndicator by remember { mutableStateOf(true) }
    var attendanceData by remember { mutableStateOf(emptyList<Attendance>()) }

    /**
     * The callback writes Compose state, so the screen recomposes with the rows and without the
     * spinner.
     */
    getAttendance {
        attendanceData = it
        progressIndicator = false
    }
    TopAppBar("Attendance") {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            attendanceData.forEach {
                AttendanceRow(it)
            }
        }
        // Drawn after the column, so the spinner sits on top of any rows.
        if(progressIndicator) ProgressIndicator()
    }
}

@Composable
private fun AttendanceRow(attendance: Attendance) {
    Row {
        Card(
            Modifier
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(attendance.subjectName, Modifier.padding(18.dp))
        }
        // The fixed 100 dp width keeps progress values lined up across rows, while the name card's
        // weight takes the rest.
        Card(
            Modifier
                .width(100.dp)
                .padding(start = 0.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            Text(attendance.progress, Modifier.padding(18.dp))
        }
    }
}

@Preview
@Composable
private fun Preview() {
    Background {
        AttendanceScreen()
    }
}

private fun getAttendance(callback: (List<Attendance>) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val attendanceData = mutableListOf<Attendance>()
        try {
            // The catch below turns any network or parse error into a toast.
            val attendancePage = requests.get("https://gstudent.gitam.edu/Home/GetAttendance/").body.string()
            val doc = Jsoup.parse(attendancePage)
            // Null if the attendance page has no element with this id.
            val userId = doc.getElementById("userId")?.attr("value")

            val subjectWiseAttendancePage =
                requests.get("https://gstudent.gitam.edu/Home/GetAttendancedatachart?category=subject").body.string()
            val docSubjectWiseAttendanceData = Jsoup.parse(subjectWiseAttendancePage)
            // Only the first table's first tbody is read. Each row needs at least three cells;
            // otherwise indexing throws and the catch ends the scrape, keeping the rows added so
            // far.
            docSubjectWiseAttendanceData.select("table")[0].select("tbody")[0].select("tr").forEach { sub ->
                val tds = sub.select("td")
                val subjectCode = tds[0].text()
                val subjectName = tds[1].text()
                val progress = tds[2].text()
                val subjectAttendance = Attendance(subjectCode, subjectName, progress)
                attendanceData.add(subjectAttendance)
            }

            // The Total row carries the userId value in its progress slot and is added only when
            // both pages parsed.
            attendanceData.add(Attendance("Total", "Total", userId.toString()))
            println("Got data")
        } catch (e: Exception) {
            showToast("Error has occured")
        } finally {
            // In finally, so the spinner is cleared even after an error; the list then holds
            // whatever rows were parsed, possibly none.
            callback(attendanceData)
        }
    }
