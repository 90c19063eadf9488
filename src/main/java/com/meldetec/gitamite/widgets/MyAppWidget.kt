/*
 * Builds widget content listing the current day's timetable. Rows come from getTimeTableData, or,
 * when that is empty, from getTimetable, whose non-empty result is saved and turned into rows.
 */
package com.meldetec.gitamite.widgets

import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.meldetec.gitamite.screens.getTimetable
import java.util.Calendar

class MyAppWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {

            // Remembered state so the getTimetable callback can fill it; starts empty.
            val uiData = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
            var day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            val daysOfWeek = listOf(
                "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
            )


            if (getTimeTableData(context).isEmpty()){
                getTimetable(context) {
                    // Needs at least one entry and a non-empty first entry; otherwise nothing is
                    // saved.
                    if (it.isNotEmpty() && it[0].isNotEmpty()) {
                        saveTimeTableData(context, it)
                        uiData.value = getUiData(it, day)
                    }

                }
            } else {
                uiData.value = getUiData(getTimeTableData(context), day)
            }

            // While no rows exist, TimetableWidget is skipped and the content stays empty.
            if (uiData.value.isEmpty()){
                return@provideContent
            }

            // Calendar.DAY_OF_WEEK is 1-based, starting at Sunday
            TimetableWidget(uiData.value, daysOfWeek[day-1])

        }
    }

}
