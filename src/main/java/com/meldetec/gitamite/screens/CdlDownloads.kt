/*
 * Shows a scrollable list of downloadable documents scraped from a web page and saves any tapped
 * document into the public Downloads folder. The screen passes a callback to a background fetch
 * that parses the page into pairs of title and absolute link. When the callback stores those pairs
 * in Compose state, a card is drawn for each pair and the progress indicator is hidden. Tapping a
 * card starts a separate background download of that link, and results are reported through
 * toasts.
 */
package com.meldetec.gitamite.screens

import android.os.Environment
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldetec.gitamite.components.ProgressIndicator
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.helper.requests
import com.meldetec.gitamite.showToast
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

@Composable
fun CdlDownloadsScreen() {
    // Stays true until the fetch's callback runs, which happens after both success and failure, so
    // the spinner always clears once the request ends.
    var progressIndicator by remember { mutableStateOf(true) }
    var data by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    // Runs on the IO dispatcher thread, and writing these state values is what triggers
    // recomposition with the fetched list.
    val callback = { link: List<Pair<String, String>> ->
        data = link
        progressIndicator = false
    }
    // Runs as part of the composable body, so it is called on each composition of this screen.
    getDownloads(callback)

    TopAppBar(
        title = "CDL Downloads"
    ) {

        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
        ) {

            // Each pair is a title shown on the card and the absolute URL that is downloaded when
            // the card is tapped.
            for (i in data) {
                Card(
                    onClick = {
                        downloadFile(i.second)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = i.first,
                        fontSize = 20.sp,
                        modifier = Modifier
                            .padding(
                                start = 12.dp,
                                top = 12.dp,
                                end = 12.dp,
                                bottom = 2.dp
                            )
                    )
                    Text(
                        text = "Download",
                        modifier = Modifier
                            .padding(
                                start = 12.dp,
                                top = 0.dp,
                                end = 12.dp,
                                bottom = 12.dp
                            )
                    )
                }
            }

        }

        if (progressIndicator) {
            ProgressIndicator()
        }

    }

}

/**
 * Returns the launched Job and hands back the list through the callback rather than as a return
 * value.
 */
private fun getDownloads(callback: (List<Pair<String, String>>) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val link = mutableListOf<Pair<String, String>>()

        try {
            val response = requests.get("https://cdl.gitam.edu/Downloads.aspx#")

            val res = response.body.string()
            val jsoup = Jsoup.parse(res)

            val gridView = jsoup.select("#ContentPlaceHolder1_GridView1")

            // Keeps only anchors in the grid that contain a font element whose color attribute is
            // exactly Black.
            val links = gridView.select("a:has(font[color=\"Black\"])")

            for (i in links) {

                val text = i.text()
                val url = "https://cdl.gitam.edu/" + i.attr("href")

                link.add(Pair(text, url))
            }
        }
        catch (e: Exception) {
            // After a failure the callback still receives the pairs collected before the
            // exception, which may be none.
            showToast("Error occurred")
        }
        callback(link)

    }

private fun downloadFile(href: String) = CoroutineScope(Dispatchers.IO).launch {
    try {
        showToast("Download started")
        val response = requests.get(href)
        // The file name is the quoted part of the Content-Disposition header
        val filename = "(?<=\")(.+?)(?=\")".toRegex().find(response.headers["content-disposition"].toString())?.value
        // With no header the text is "null", which holds no quotes, so nothing matches and the
        // download stops here, releasing the response.
        if (filename == null) {
            response.close()
            showToast("Cannot download file")
            return@launch
        }
        // The whole file is read into memory before anything is written.
        val body = response.body.byteStream().readBytes()

        val downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        val downloadFile = File(downloadFolder, filename)
        // Names such as "../x.pdf" resolve outside the Downloads folder and are refused, and the
        // separator stops a sibling folder sharing the prefix from passing.
        if (!downloadFile.canonicalPath.startsWith(downloadFolder.canonicalPath + File.separator)) {
            showToast("Cannot download file")
            return@launch
        }

        // An existing file with the same name is overwritten.
        val outputStream = FileOutputStream(downloadFile)
        outputStream.write(body)
        outputStream.close()
        showToast("Download complete")
    }
    catch (e: Exception) {
        showToast("Error occured")
    }
}
