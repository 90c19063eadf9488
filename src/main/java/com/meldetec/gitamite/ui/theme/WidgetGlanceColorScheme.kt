/*
 * Pairs the light and dark schemes as Glance color providers for widgets.
 */
package com.meldetec.gitamite.ui.theme

import androidx.glance.material3.ColorProviders

object WidgetGlanceColorScheme {
    val colors = ColorProviders(
        light = lightScheme,
        dark = darkScheme
    )
}
