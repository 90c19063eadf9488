/*
 * Binds an icon toggle to shared MutableState: a tap writes the new checked value back, and the
 * icon is redrawn from that value.
 */
package com.meldetec.gitamite

import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordVisibilityToggle(passwordVisibility: MutableState<Boolean>) {
    IconToggleButton(
        checked = passwordVisibility.value,
        onCheckedChange = { passwordVisibility.value = it },
    ) {
        PasswordVisibilityIcon(passwordVisibility.value)
    }
}
