package com.meldetec.gitamite

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: MainActivity under Robolectric against the stand-in portal. It prints the
 * texts of the first screen and saves a screenshot of it under target/; given -Dstudent and
 * -Dpassword, it logs in with them and does the same for the screen that follows.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Portal.use()
        println("stand-in portal: ${Portal.url}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        show("login", scenario)
        val student = System.getProperty("student") ?: return
        compose.submit(student, System.getProperty("password", ""))
        compose.waitForText("Dashboard")
        show("dashboard", scenario)
    }

    private fun show(name: String, scenario: ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("$name screen: " + texts(root).joinToString(" | "))
        val file = File("target/$name.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) + node.children.flatMap { texts(it) }
}
