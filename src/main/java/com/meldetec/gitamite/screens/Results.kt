/*
 * Shows a scrolling list of result notices scraped from a web page, one card per notice.
 * ResultsScreen keeps the list and a loading flag in remembered state. getResultNotifications
 * fetches and parses the page on an IO coroutine and passes the list back through a callback that
 * fills that state and hides the spinner. Tapping a card calls openLink.
 */
package com.meldetec.gitamite.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldetec.gitamite.components.ProgressIndicator
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.getContext
import com.meldetec.gitamite.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import org.jsoup.Jsoup
import unnamed.OkHttpUtil
import androidx.compose.runtime.Composable

@Composable
fun ResultsScreen() {
    var progressIndicator by remember { mutableStateOf(true) }
    var data by remember { mutableStateOf<List<Quadruple<String, String, String, String>>>(emptyList()) }

    // remember keeps one lambda instance across recompositions; it writes both state values, so a
    // single callback swaps the list in and ends loading.
    val onResult: (List<Quadruple<String, String, String, String>>) -> Unit = remember {
        { result ->
            data = result
            progressIndicator = false
        }
    }
    getResultNotifications(onResult)

    TopAppBar("Results") {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            for (n in data) {
                val modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)

                Card(
                    onClick = { openLink() },
                    modifier = modifier
                ) {
                    // The card shows the title (second) in large type, then date (first), location
                    // (third) and time (fourth), as built in getResultNotifications.
                    Text(
                        text = n.second,
                        modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 2.dp),
                        fontSize = 20.sp
                    )
                    Text(
                        text = n.first,
                        modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 2.dp)
                    )
                    Text(
                        text = n.third,
                        modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 2.dp)
                    )
                    Text(
                        text = n.fourth,
                        modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)
                    )
                }
            }
        }
        // Cleared only by onResult, which runs after success and after failure alike.
        if(progressIndicator)
                ProgressIndicator()

    }
}

private fun getResultNotifications(callback: (List<Quadruple<String, String, String, String>>) -> Unit) = CoroutineScope(Dispatchers.IO).launch {
    val notificationList = mutableListOf<Quadruple<String, String, String, String>>()

    try {
        val request = Request.Builder()
            .url("https://gu.gitam.edu/results")
            .build()
        val client = OkHttpUtil().apply { init(true) }.client
        // If any call in the chain yields null, body.toString() gives the text "null", which has
        // no #search-events, so the !! below throws and the catch handles it.
        val body = client?.newCall(request)?.execute()?.body?.string()
        Jsoup.parse(body.toString()).run {
            // Each .event-wrapper needs at least two li elements; fewer throws, which ends the
            // loop, and the callback gets only the notices added before that point.
            selectFirst("#search-events")!!.select(".event-wrapper").forEach {
                // A missing element gives the literal string "null" through toString rather than
                // an empty string.
                val date = it.selectFirst(".event-calender-holder")?.text().toString()
                val title = it.selectFirst(".event-content-holder > h3")?.text().toString()
                val location = it.select("li")[0].text()
                val time = it.select("li")[1].text()
                notificationList.add(Quadruple(date, title, location, time))
            }
        }
    } catch (e: Exception) {
        // Errors only show a toast; the callback below still runs, possibly with an empty list.
        showToast("Error occured")
    }
    // Runs on the IO dispatcher thread, not the main thread.
    callback(notificationList)
}

/**
 * Opens the same fixed address whichever card is tapped, through an ACTION_VIEW intent started
 * from getContext().
 */
private fun openLink() {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://results.gitam.edu/"))
    getContext().startActivity(intent)
}
