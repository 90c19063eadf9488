package com.meldetec.gitamite

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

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
        // Sets the global context that showToast uses; it must run before setContent so
        // composables can show toasts.
        context = this
    }
}
