/*
 * Shows a semester picker and, after a semester is chosen, a list of subjects with their grades
 * fetched from the student portal. The screen holds three pieces of state: a progress flag, the
 * semester names and the subject pairs. setupDropDown fills the semester names on an IO coroutine,
 * and getTrack fetches the subjects for a chosen semester. Both fetchers catch any failure, show a
 * toast and still call back, so the spinner is cleared with an empty or partial list. Dropdown
 * reports the zero-based position that was clicked.
 */
package com.meldetec.gitamite.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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

import org.json.JSONObject
import org.jsoup.Jsoup

@Composable
fun AcademicTrackScreen() {
    var progress by remember { mutableStateOf(true) }

    var dropDownList by remember { mutableStateOf(listOf<String>()) }
    // The callback clears the spinner and replaces the semester names with whatever list the fetch
    // produced.
    setupDropDown { progress = false; dropDownList = it }

    var subjectList by remember { mutableStateOf(listOf<Pair<String, String>>()) }

    TopAppBar(title = "Academic Track") {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Dropdown(dropDownList) {
                progress = true
                // Menu positions start at 0, but the request's semester parameter is position + 1.
                // For example, picking the third entry (position 2) requests semester=3.
                getTrack(it + 1) {
                    progress = false
                    subjectList = it
                }
            }
            // Each pair becomes one row, with the subject name on the left and the grade on the
            // right.
            for (subject in subjectList) AcademicRow(subject = subject)
        }
        // Drawn after the Column, so it overlays the content while progress is true. Progress
        // starts true, which shows the spinner until the semester list arrives.
        if (progress) ProgressIndicator()
    }
}

@Composable
private fun AcademicRow(subject: Pair<String, String>) {
    Row {
        // The name card fills the remaining width through weight. The grade card keeps a fixed
        // 100dp and has no start padding, so the two sit side by side.
        Card(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(modifier = Modifier.padding(10.dp), text = subject.first)
        }
        Card(
            modifier = Modifier
                .width(100.dp)
                .padding(start = 0.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            Text(modifier = Modifier.padding(10.dp), text = subject.second)
        }
    }
}

// Semester names are the non-empty options of the first <select> on the page
private fun setupDropDown(callback: (List<String>) -> Unit) = CoroutineScope(Dispatchers.IO).launch {
    val list = mutableListOf<String>()
    try {
        val body =
            requests.get("https://gstudent.gitam.edu/Home/GetAcademictrack").body.string()
        val elements = Jsoup.parse(body).select("select")
        // If the page has no select element, elements[0] throws. The catch below handles it, and
        // the list stays empty.
        for (semester in elements[0].select("option")) {
            val value = semester.`val`()
            // Options with an empty value attribute are skipped, but it is their visible text that
            // gets stored. Menu positions therefore count only the options that were kept.
            if (value.isNotEmpty()) list.add(semester.text())
        }
    } catch (e: Exception) {
        showToast("Error occured")
    }
    // Runs after both success and failure, so the caller always receives a list, possibly empty,
    // and can clear its spinner.
    callback(list)
}

private fun getTrack(semester: Int, callback: (List<Pair<String, String>>) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        val subjectList = mutableListOf<Pair<String, String>>()
        try {
            val body =
                requests.get("https://gstudent.gitam.edu/Home/getsubjectslist?semester=${semester}").body.string()
            val json = JSONObject(body)
            // Expects a JSON object whose "lists" array holds items with "Subject" and
            // "subject_grade" keys. A missing key throws, and the list keeps the rows added before
            // the error.
            val jsonArray = json.getJSONArray("lists")
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                // toString turns non-string values, such as numbers, into text.
                subjectList += Pair(item.get("Subject").toString(), item.get("subject_grade").toString())
            }
        } catch (e: Exception) {
            showToast("Error occured")
        }
        // As in setupDropDown, this is called on error too, with any rows parsed so far.
        callback(subjectList)
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Dropdown(
    list: List<String>,
    callback: (position: Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Holds the last chosen item's text. It stays empty until a selection is made, so the field
    // shows only its label.
    var selectedValue by remember { mutableStateOf("") }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.padding(16.dp)
    ) {
        // The field is read-only with a no-op onValueChange. The menu anchor makes a tap on it
        // toggle the menu.
        TextField(
            value = selectedValue,
            onValueChange = { },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                .fillMaxWidth(),
            readOnly = true,
            label = { Text(text = "Semester") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // position is the index into list and is passed to the callback unchanged.
            list.forEachIndexed { position, item ->
                DropdownMenuItem(
                    text = { Text(text = item) },
                    onClick = {
                        selectedValue = item
                        callback(position)
                        expanded = false
                    })
            }
        }
    }
}

/**
 * The preview renders only the dropdown, with two fixed items and a no-op callback, so it makes no
 * requests.
 */
@Preview(showBackground = true, backgroundColor = 0xFFffffff)
@Composable
private fun Preview() {
    Background {
        Dropdown(list = listOf("a", "b")) { }
    }
}
