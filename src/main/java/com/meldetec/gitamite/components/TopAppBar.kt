package com.meldetec.gitamite.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A screen's frame: a top bar with the title, and the content in a box under it, so that a
 * ProgressIndicator drawn after the content sits on top of it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBar(title: String, content: @Composable () -> Unit) {
    Scaffold(topBar = { androidx.compose.material3.TopAppBar(title = { Text(title) }) }) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            content()
        }
    }
}
