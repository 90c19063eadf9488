/*
 * Fetches the student timetable page, logging in again when the session has expired, turns its
 * HTML tables into a grid of strings, and shows that grid as scrollable fixed-size cards. Raw HTML
 * goes from checkLoginAndGetData to getTimetable, which parses it into rows and swaps course codes
 * for course names. TimetableScreen puts those rows in Compose state and hides the progress
 * indicator when the callback fires. Both loaders start new IO coroutine scopes and return results
 * through callbacks.
 */
package com.meldetec.gitamite.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.meldetec.gitamite.Background
import com.meldetec.gitamite.loginGlearn
import com.meldetec.gitamite.showToast
import com.meldetec.gitamite.components.ProgressIndicator
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.helper.requests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

@Composable
fun TimetableScreen() {
    val scrollStateHorizontal = rememberScrollState()
    val scrollStateVertical = rememberScrollState()
    // Each inner list is one table row of cell texts; it starts empty, so only the progress
    // indicator shows until the callback fills it.
    val data = remember { mutableStateOf(listOf<List<String>>()) }
    val progressIndicator = remember { mutableStateOf(true) }

    // getTimetable also calls back after a parse error, with the rows gathered so far, so the
    // indicator is cleared in that case too.
    getTimetable(LocalContext.current) {
        data.value = it
        progressIndicator.value = false
    }

    TopAppBar("Timetable") {

        // Putting both scroll modifiers on one Box lets a grid wider and taller than the screen
        // pan in either direction.
        Box(
            modifier = Modifier
                .verticalScroll(scrollStateVertical)
                .horizontalScroll(scrollStateHorizontal)
        ) {
            Column {
                data.value.forEach {
                    Row {
                        it.forEach {
                            Card(
                                modifier = Modifier
                                    .padding(5.dp)
                                    .height(110.dp)
                                    .width(110.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                ) {
                                    Text(
                                        text = it,
                                        modifier = Modifier
                                            .padding(5.dp)
                                            .align(Alignment.Center),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // This sits inside the same TopAppBar content as the grid, so it draws over the
        // still-empty grid while loading.
        if (progressIndicator.value) {
            ProgressIndicator()
        }
    }
}

@Composable
@Preview
private fun Preview() {
    Background {
        TimetableScreen()
    }
}

fun checkLoginAndGetData(context: Context, callback: (String) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val url = "https://gstudent.gitam.edu/Home/Gettimetable"

        // A failed request reads as an empty page, which the caller reports as an error.
        val response = try { requests.get(url).body.string() } catch (e: Exception) { "" }
        // A login form in the response means the session has expired
        if (response.contains("__VIEWSTATE")) {
            // Credentials are read from the app's private preferences, which are named after the
            // package; a missing key becomes an empty string that is still passed to loginGlearn.
            val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val username = prefs.getString("glearn_username", "").toString()
            val password = prefs.getString("glearn_password", "").toString()

            loginGlearn(context, username, password) {
                // A second request is made only after a successful login; if login fails, the
                // callback is not called.
                if (it) {
                    val response = requests.get(url).body.string()
                    callback(response)
                }
            }
        } else {
            callback(response)
        }
    }

fun getTimetable(context: Context, callback: (timetableData: List<List<String>>) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val data = arrayListOf<List<String>>()

        fun sendData() {
            callback(data)
        }

        println("check 0")

        checkLoginAndGetData(context) { html ->
            try {
                // Course code to course name, from the second table
                val courses = mutableMapOf<String, String>()
                // The second table maps course codes to names: in each row that has td cells, the
                // first cell is the key and the second is the value. For example, a row "CSE101 |
                // Data Structures" maps CSE101 to Data Structures, and header rows with only th
                // cells are skipped.
                for (i in Jsoup.parse(html).select("table")[1].getElementsByTag("tr")) {
                    val tableData = i.getElementsByTag("td")
                    if (tableData.isNotEmpty()) {
                        courses[tableData[0].text()] = tableData[1].text()
                    }
                }

                // The first table in the page is the timetable grid itself.
                val table = Jsoup.parse(html).selectFirst("table")

                table!!.getElementsByTag("tr").forEach { tr ->
                    val row = arrayListOf<String>()

                    // The th cells are added before the td cells, so a row's header label comes
                    // first.
                    tr.getElementsByTag("th").forEach { th ->
                        row.add(th.text())
                    }

                    // A cell is replaced only when its whole text matches a known code, so
                    // "CSE101" becomes "Data Structures" and any other text is kept as it is.
                    tr.getElementsByTag("td").forEach { td ->
                        if (courses.containsKey(td.text()))
                            row.add(courses[td.text()].toString())
                        else
                            row.add(td.text())
                    }


                    // Rows that have neither th nor td cells are dropped.
                    if (row.isNotEmpty())
                        data.add(row)
                }

                sendData()
            } catch (e: Exception) {
                // A missing table or a row with a single td cell lands here; the toast is shown
                // and the partial rows, which may be empty, are still sent.
                showToast("Error has occured")
                sendData()
            }
        }
    }
