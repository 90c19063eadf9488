/*
 * Builds the app's navigation graph: one NavHost whose destinations are keyed by the names of
 * Routes entries, opening on Login. Only the Login and Dashboard screens get the NavController, so
 * only they can navigate onward. Every other screen takes no arguments and is left with back. The
 * controller is remembered, so the same back stack is kept across recompositions.
 */
package com.meldetec.gitamite

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.meldetec.gitamite.screens.AcademicTrackScreen
import com.meldetec.gitamite.screens.AttendanceScreen
import com.meldetec.gitamite.screens.CdlDownloadsScreen
import com.meldetec.gitamite.screens.CourseStructureScreen
import com.meldetec.gitamite.screens.CoursesScreen
import com.meldetec.gitamite.screens.NoticeBoardScreen
import com.meldetec.gitamite.screens.PreferencesScreen
import com.meldetec.gitamite.screens.ResultsScreen
import com.meldetec.gitamite.screens.TimetableScreen

/**
 * The app's graph: it starts at Login, and every route that the Dashboard's cards name has its
 * screen here.
 */
@Composable
fun Navigation() {
    val navController = rememberNavController()
    // Each route is an enum name, so renaming a Routes entry changes the string that every
    // navigate call and this startDestination must use.
    NavHost(navController = navController, startDestination = Routes.Login.name) {
        composable(Routes.Login.name) { LoginScreen(navController) }
        composable(Routes.Dashboard.name) { DashboardScreen(navController) }
        composable(Routes.Attendance.name) { AttendanceScreen() }
        composable(Routes.Timetable.name) { TimetableScreen() }
        composable(Routes.Courses.name) { CoursesScreen() }
        composable(Routes.CourseStructure.name) { CourseStructureScreen() }
        composable(Routes.AcademicTrack.name) { AcademicTrackScreen() }
        composable(Routes.NoticeBoard.name) { NoticeBoardScreen() }
        composable(Routes.Results.name) { ResultsScreen() }
        composable(Routes.CDL.name) { CdlDownloadsScreen() }
        composable(Routes.Preferences.name) { PreferencesScreen() }
    }
}
