/*
 * Shows the Visibility icon while visible is true and VisibilityOff otherwise, so the icon mirrors
 * the password's current visibility state.
 */
package com.meldetec.gitamite

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun PasswordVisibilityIcon(visible: Boolean) {
    Icon(
        imageVector = (if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff),
        contentDescription = ""
    )
}
