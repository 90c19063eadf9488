/*
 * Holds a color, its container color and the content color for each.
 */
package com.meldetec.gitamite.ui.theme

import androidx.compose.ui.graphics.Color

data class ColorFamily(
    val color: Color,
    val onColor: Color,
    val colorContainer: Color,
    val onColorContainer: Color
)
