/*
 * Shows the dashboard as a scrolling column of full-width cards, one per entry in a fixed list, in
 * list order. Tapping a card passes that entry's route string to the NavController. A preview
 * renders the screen inside Background with a locally remembered controller.
 */
package com.meldetec.gitamite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.meldetec.gitamite.components.TopAppBar

/**
 * The first string of each pair is the card label and the second is the route. Each route must
 * name a destination registered with the NavController.
 */
private val list = mutableListOf(
    Pair("Attendance", "Attendance"),
    Pair("Timetable", "Timetable"),
    Pair("Courses", "Courses"),
    Pair("Course structure", "CourseStructure"),
    Pair("Academic track", "AcademicTrack"),
    Pair("Notice board", "NoticeBoard"),
    Pair("Results", "Results"),
    Pair("CDL Downloads", "CDL"),
    Pair("App Preferences", "Preferences"),
)

@Composable
fun DashboardScreen(navController: NavController) {

    TopAppBar(
        title = "Dashboard",
    ) {

        // The column scrolls vertically, so cards below the screen's height can still be reached.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each pair is split into its label and route, so the click lambda captures its own
            // route.
            list.forEach { (title, route) ->
                Card(
                    onClick = { navController.navigate(route) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(18.dp)
                    )
                }
            }
        }

    }
}

@Preview
@Composable
private fun Preview() {
    // The controller here only satisfies DashboardScreen's parameter so the preview can render.
    val navController = rememberNavController()

    Background {
        DashboardScreen(navController)
    }
}
