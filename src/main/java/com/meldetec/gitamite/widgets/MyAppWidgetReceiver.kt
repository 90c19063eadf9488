/*
 * Connects the system's widget broadcasts to MyAppWidget, which supplies the displayed content.
 */
package com.meldetec.gitamite.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MyAppWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = MyAppWidget()

}
