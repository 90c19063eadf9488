/*
 * Navigates to the "Dashboard" route only when loggedIn is true; otherwise does nothing.
 */
package com.meldetec.gitamite

import androidx.navigation.NavController

fun navigateToDashboardOnLogin(navController: NavController, loggedIn: Boolean) {
    if (loggedIn) {
        navController.navigate("Dashboard")
    }
}
