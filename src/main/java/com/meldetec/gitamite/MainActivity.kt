/*
 * Starts the Compose UI and stores the activity in a top-level context so code outside the
 * activity can show toasts. initApp runs before setContent, so composables that read context find
 * it already set.
 */
package com.meldetec.gitamite

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.meldetec.gitamite.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        initApp()
        setContent {
            Background {
                Navigation()
            }
        }
    }

    private fun initApp() {
        context = this
    }
}

/**
 * Reading this before onCreate has run throws, because a lateinit property has no default value.
 */
lateinit var context: Context

fun showToast(text: String): Job {
    // A new main-thread scope on each call lets callers on any thread show a toast, and the
    // returned Job can be joined or cancelled.
    return CoroutineScope(Dispatchers.Main).launch {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun Background(callback: @Composable () -> Unit) {
    AppTheme {
        Surface {
            callback()
        }
    }
}

// The property's own getter already has the JVM name getContext.
@JvmName("getContextValue")
fun getContext(): Context = context
