/*
 * Shows the student's course structure. A coroutine on the IO dispatcher fetches the portal page,
 * parses the first HTML table into Course values and hands the list to a callback. The callback
 * writes it into Compose state and hides the spinner. The screen then draws one card per course,
 * with the spinner drawn over the list while it loads.
 */
package com.meldetec.gitamite.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldetec.gitamite.components.ProgressIndicator
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.helper.requests
import com.meldetec.gitamite.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

@Composable
fun CourseStructureScreen() {
    var progressIndicator by remember { mutableStateOf(true) }
    var data by remember { mutableStateOf(emptyList<Course>()) }
    // The callback runs on the IO thread, and its two snapshot-state writes are what replace the
    // empty list and hide the spinner.
    getCourseStructure {
        data = it
        progressIndicator = false
    }
    TopAppBar("Course structure") {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            data.forEach {
                Card(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(it.courseName, Modifier.padding(12.dp, 12.dp, 12.dp, 2.dp), fontSize = 20.sp)
                    Text("${it.courseCode} · ${it.courseType}", Modifier.padding(12.dp, 0.dp, 12.dp, 2.dp))
                    Text("Credits: ${it.credits}", Modifier.padding(12.dp, 0.dp, 12.dp, 12.dp))
                }
            }
        }
        // It is drawn after the Column inside TopAppBar's box, so it sits on top of the list until
        // the callback clears progressIndicator.
        if (progressIndicator) ProgressIndicator()
    }
}

/**
 * Returns the launched Job. The coroutine runs in a CoroutineScope of its own, not tied to the
 * composition, so leaving the screen does not cancel it.
 */
private fun getCourseStructure(callback: (List<Course>) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val courses = mutableListOf<Course>()
        try {
            // The whole body is read before parsing. A page with no table makes the [0] index
            // throw and lands in the catch, which is how the session-less login page ends with a
            // toast.
            val body = requests.get("https://gstudent.gitam.edu/Home/GetCourseStructure").body.string()
            // Each row of the first table is one course: code, name, type and credits; rows
            // without cells, such as the header, are skipped.
            Jsoup.parse(body).select("table")[0].select("tr").forEach { tr ->
                val tds = tr.select("td")
                // A row with one to three cells throws on a missing index. The catch then stops
                // parsing, and the rows already added are kept.
                if (tds.isNotEmpty()) courses += Course(tds[0].text(), tds[1].text(), tds[2].text(), tds[3].text())
            }
        } catch (e: Exception) {
            showToast("Error occured")
        } finally {
            // Always called, so the spinner hides and the courses parsed before an error show.
            callback(courses)
        }
    }
