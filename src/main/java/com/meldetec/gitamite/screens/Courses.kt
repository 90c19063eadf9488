/*
 * Shows a scrollable list of courses scraped from a web portal, grouped under semester headings.
 * CoursesScreen holds the list and a loading flag in remembered state and passes a callback to
 * getCourses, which sets both. getCourses runs on an IO coroutine: it first follows a redirect
 * page, then parses the course page with Jsoup. Pairs whose second value is null render as plain
 * headings, and the others render as course cards.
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldetec.gitamite.Background
import com.meldetec.gitamite.components.ProgressIndicator
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.helper.requests
import com.meldetec.gitamite.showToast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jsoup.Jsoup

@Composable
fun CoursesScreen() {
    var data by remember { mutableStateOf(emptyList<Pair<String, String?>>()) }
    var progressIndicator by remember { mutableStateOf(true) }
    // The callback sets the list and then clears the loading flag, and these state writes cause
    // the screen to recompose.
    getCourses {
        data = it
        progressIndicator = false
    }
    TopAppBar(title = "Courses") {
        Column(
            Modifier.verticalScroll(rememberScrollState())
        ) {
            // An entry without content is a semester heading
            data.forEach { (title, content) ->
                if (content == null)
                    Text(title, Modifier.padding(16.dp, 16.dp, 16.dp, 0.dp))
                else
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp, 8.dp)
                    ) {
                        Text(title, Modifier.padding(12.dp, 12.dp, 12.dp, 2.dp), fontSize = 20.sp)
                        Text(content, Modifier.padding(12.dp, 0.dp, 12.dp, 12.dp))
                    }
            }
        }
        // The indicator is shown only until the callback sets progressIndicator to false.
        if (progressIndicator) ProgressIndicator()
    }
}

private fun getCourses(callback: (List<Pair<String, String?>>) -> Unit): Job =
    CoroutineScope(Dispatchers.IO).launch {
        // Entries are added in display order, with each semester heading followed by its courses.
        val data = ArrayList<Pair<String, String?>>()
        try {
            // Follow the redirect link from the student portal before reading the course list
            requests.get("https://gstudent.gitam.edu/Home/Newgleanencry").body.string().let {
                // The lookbehind and lookahead keep only the text between "window.location.href =
                // '" and "';", so the match is the target URL without its quotes.
                Regex("(?<=window.location.href = ').*(?=';)").find(it)?.value.toString()
            }.let {
                // The response body is read but not used, so only the request itself has an effect
                // here.
                requests.get(it)
            }.body.string()

            requests.get("https://glearn.gitam.edu/student/my_courses").body.string().let {
                val semesters = Jsoup.parse(it).select("h6")
                val inner = Jsoup.parse(it).getElementsByClass("box-inner")
                // The h6 headings and box-inner blocks are matched by position. For example, two
                // headings and two blocks give heading 0, the courses of block 0, heading 1, then
                // the courses of block 1.
                for (index in 0 until semesters.size) {
                    val currentSem = semesters[index].text()
                    data.add(Pair(currentSem, null))
                    val courses = inner[index].getElementsByClass("cardBox")
                    for (i in courses) {
                        // The h3 text becomes the card title, and the h4 text becomes the line
                        // under it.
                        val course = i.select("h3").text()
                        val type = i.select("h4").text()
                        data.add(Pair(course, type))
                    }
                }
            }
        } catch (e: Exception) {
            println(e)
            showToast("Error occured")
        } finally {
            // Because this runs in finally, the callback still gets whatever was collected after
            // an error, so the loading indicator is cleared either way.
            callback(data)
        }
    }

@Composable
@Preview
private fun Preview() {
    // The screen is wrapped in Background for the preview.
    Background { CoursesScreen() }
}
