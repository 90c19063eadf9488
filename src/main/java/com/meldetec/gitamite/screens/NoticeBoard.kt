/*
 * Shows a scrolling list of notice cards fetched from the GITAM student portal. NoticeBoardScreen
 * holds two pieces of Compose state, the notice list and a loading flag, and hands getData a
 * callback that fills the list and clears the flag. getData downloads the notices page on the IO
 * dispatcher, parses its list items with Jsoup and passes the resulting triples back. While the
 * flag is set, a progress indicator is drawn over the cards.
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
import com.meldetec.gitamite.helper.getRequests
import com.meldetec.gitamite.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

@Composable
fun NoticeBoardScreen() {
    // Starts true so the indicator shows until the first callback arrives.
    var progressIndicator by remember {
        mutableStateOf(true)
    }
    // Each triple is heading, body line and link, in the order getData builds them; the list is
    // empty until loading finishes.
    var data by remember {
        mutableStateOf(listOf<Triple<String, String, String>>())
    }

    // The callback writes both state values, which recomposes the screen with the loaded cards and
    // without the indicator.
    getData() {
        data = it
        progressIndicator = false
    }

    TopAppBar("Notice board") {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            data.forEach {
                Card(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(
                        it.first,
                        Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 2.dp),
                        fontSize = 20.sp
                    )
                    Text(
                        it.second,
                        Modifier.padding(
                            start = 12.dp,
                            end = 12.dp,
                            top = 0.dp,
                            bottom = 12.dp
                        )
                    )
                }
            }

        }
        // Placed after the Column in the app bar content, so it is drawn over the list only while
        // loading.
        if (progressIndicator) ProgressIndicator()
    }
}

private fun getData(callback: (List<Triple<String, String, String>>) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val noticeData: MutableList<Triple<String, String, String>> = mutableListOf()
        // A failure in the request or in parsing shows a toast instead of throwing out of the
        // coroutine.
        try {
            val doc = Jsoup.parse(
                getRequests().get("https://gstudent.gitam.edu/Home/getMoreNotices").body.string()
            )
            // Only the first 20 list items are used; a page with fewer shows them all.
            val defaultNotices = doc.select("li").take(20)
            defaultNotices.forEach {
                // Strip the "pdf " and "DATA " markers, then split the entry on " : "
                val noticeText =
                    it.text().replace("pdf ", "").replace("DATA ", "").split(" : ")
                // An entry "A : B" becomes Triple(B, A, href): B is shown as the card heading, A
                // as the body line, and the link is kept but not displayed. An entry without " : "
                // has an empty heading.
                noticeData += Triple(
                    noticeText.getOrElse(1) { "" },
                    noticeText[0],
                    it.select("a").attr("href")
                )
            }
        } catch (e: Exception) {
            showToast("Error occured")
        }
        // Called after the try block, so it runs on success and failure alike; after an error it
        // receives whatever entries were added before the exception, possibly none, and the
        // indicator still stops.
        callback(noticeData)
    }
