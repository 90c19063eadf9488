/*
 * Fills a login button's row with a progress spinner while loading, and with the "Login" label
 * otherwise.
 */
package com.meldetec.gitamite

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun RowScope.LoginButtonContent(loading: Boolean) {
    // Full row height plus a 1:1 aspect ratio keeps the spinner square and sized by the button,
    // drawn in the theme's onPrimary color.
    if (loading) CircularProgressIndicator(
        modifier = Modifier
            .fillMaxHeight()
            .aspectRatio(1F),
        color = MaterialTheme.colorScheme.onPrimary
    ) else Text(text = "Login")
}
