/*
 * Stores a timetable grid in the app's private shared preferences, turns one day of it into period
 * and subject pairs, and draws those pairs as a Glance widget. Data goes into preferences under
 * the key "timetable" through saveTimeTableData and comes back through getTimeTableData. getUiData
 * then slices the grid for a weekday number, and the resulting pairs go with a weekday label to
 * TimetableWidget, which renders one TimetableRow per pair. Saving and reading both open the
 * preferences file named after the package, so they share the same stored grid.
 */
package com.meldetec.gitamite.widgets

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.ImageProvider
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.meldetec.gitamite.R
import com.meldetec.gitamite.helper.getArrayInSharedPref
import com.meldetec.gitamite.helper.saveArrayInSharedPref
import com.meldetec.gitamite.ui.theme.WidgetGlanceColorScheme

/**
 * Lays out a weekday header above a lazily built list. Every card reuses the background_card
 * drawable, tinted with a different theme colour, so one shape serves each level.
 */
@Composable
fun TimetableWidget(
    uiData: List<Pair<String, String>>,
    weekday: String
) {
    GlanceTheme(colors = WidgetGlanceColorScheme.colors) {
        Column(
            modifier = GlanceModifier
                .background(imageProvider = ImageProvider(R.drawable.background_card), colorFilter = ColorFilter.tint(GlanceTheme.colors.background))
                .padding(14.dp),
        ) {
            // Weekday
            Row(modifier = GlanceModifier.padding(bottom = 12.dp)) {
                // The header box is tinted primaryContainer, which sets it apart from the
                // secondaryContainer cards in the rows below.
                Box(
                    modifier = GlanceModifier.background(
                        imageProvider = ImageProvider(R.drawable.background_card),
                        colorFilter = ColorFilter.tint(GlanceTheme.colors.primaryContainer)
                    )
                ) {
                    Text(
                        text = weekday,
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .padding(10.dp),
                        style = TextStyle(
                            color = GlanceTheme.colors.onPrimaryContainer,
                            fontSize = 20.sp,
                            textAlign = TextAlign.Center
                        )
                    )

                }
            }
            // Timetable
            LazyColumn(
                modifier = GlanceModifier
            ) {
                // Each pair becomes one row, with first shown as the period and second as the
                // subject. An empty list leaves only the header.
                items(uiData) { currentSubject ->
                    TimetableRow(currentSubject.first, currentSubject.second)
                }
            }
        }
    }
}

/**
 * Draws one entry as two cards side by side: the period in a fixed 80dp column and the subject
 * filling the remaining width after a 12dp gap.
 */
@Composable
fun TimetableRow(period: String, subject: String) {
    Row(modifier = GlanceModifier.padding(bottom = 12.dp)) {
        Column(
            modifier = GlanceModifier.width(80.dp)
        ){
            Box(
                modifier = GlanceModifier.fillMaxSize().background(
                    imageProvider = ImageProvider(R.drawable.background_card),
                    colorFilter = ColorFilter.tint(GlanceTheme.colors.secondaryContainer)
                ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = period,
                    modifier = GlanceModifier.padding(10.dp),
                    style = TextStyle(
                        color = GlanceTheme.colors.onSecondaryContainer,
                        textAlign = TextAlign.Center
                    )
                )
            }
        }
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(start = 12.dp)
        ) {
            Box(
                modifier = GlanceModifier.fillMaxSize().background(
                    imageProvider = ImageProvider(R.drawable.background_card),
                    colorFilter = ColorFilter.tint(GlanceTheme.colors.secondaryContainer)
                ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = subject,
                    modifier = GlanceModifier.padding(10.dp),
                    style = TextStyle(
                        color = GlanceTheme.colors.onSecondaryContainer,
                        textAlign = TextAlign.Center
                    )
                )
            }
        }
    }
}

/**
 * Writes the whole grid under the key "timetable", which is the same key getTimeTableData reads
 * from.
 */
fun saveTimeTableData(context: Context, timetable: List<List<String>>) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    saveArrayInSharedPref("timetable", timetable, sharedPreferences)
}

/**
 * getUiData expects the first row of the returned grid to hold the period labels.
 */
fun getTimeTableData(context: Context): List<List<String>> {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    return getArrayInSharedPref("timetable", sharedPreferences)
}

/**
 * Pairs each period label from the first row with the cell at the same position in the chosen
 * weekday's row. For example, with a header ["x","P1","P2","y"] and weekday 3, the periods are
 * ["P1","P2"] and the subjects are timetable[2][1] and timetable[2][2].
 */
fun getUiData(timetable: List<List<String>>, weekday: Int): List<Pair<String, String>> {
    val uiData = mutableListOf<Pair<String, String>>()
    // Drops the first and last header entries. The grid needs a first row with at least two
    // entries, or indexing or subList throws.
    val periods = timetable[0].subList(1, timetable[0].size - 1)
    // Weekdays 1 and 7 get one blank subject per period, so the widget still lists every period.
    val today = if (weekday == 1 || weekday == 7) {
        List(periods.size) { "" }
    } else {
        // The end index comes from the header's size, so each day row must be at least as long as
        // the header. The weekday must lie between 2 and timetable.size, because row weekday - 1
        // is read.
        timetable[weekday - 1].subList(1, timetable[0].size - 1)
    }

    // Pairs are built by position, so index i of periods lines up with index i of the day row.
    for (i in periods.indices) {
        uiData.add(Pair(periods[i], today[i]))
    }
    return uiData
}

/**
 * Renders the widget with two fixed sample pairs, one of them with a long subject, and the label
 * "Someday".
 */
@Composable
fun Preview() {
    var uiData = remember {
        mutableStateOf(listOf(Pair("asdsad", "asdada"), Pair("asdadsad", "asdasasdsad das adasd sd sad asdasd asd asdasdasd")))
    }
    TimetableWidget(uiData.value, "Someday")
}
