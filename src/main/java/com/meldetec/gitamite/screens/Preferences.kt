/*
 * Builds a settings screen that reads and edits the app's private SharedPreferences file, which is
 * named after the package name. Two tappable cards remove stored keys, one for widget and
 * timetable data and one for saved login fields, and a switch toggles an auto-login flag. The flag
 * is held by whether the "autoLogin" key exists: enabling writes it, disabling removes it, and
 * reading only checks that it is present. Each change is written with apply and then confirmed by
 * a toast.
 */
package com.meldetec.gitamite.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.meldetec.gitamite.Background
import com.meldetec.gitamite.components.TopAppBar
import com.meldetec.gitamite.showToast

@Composable
fun PreferencesScreen() {
    var checked by remember { mutableStateOf(true) }
    val context = LocalContext.current
    // This runs on every recomposition, so the stored flag overrides the remembered initial true.
    // After a switch change, apply updates the in-memory preferences right away, so this re-read
    // agrees with the new state.
    checked = isAutoLogin(context)

    TopAppBar(
        title = "Preferences"
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
        ) {

            Row {
                // Tapping anywhere on the card runs the clear action; there is no confirmation
                // step.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    onClick = {
                        clearWidgetData(context)
                    }
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                    ) {

                        Text(text = "Clear Widget Data")
                    }

                }
            }

            Row {
                // Inside a Row, weight(1f) makes the card take all of the row's free width, which
                // matches the fillMaxWidth used on the first card.
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    onClick = {
                        clearLoginData(context)
                    }
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                    ) {

                        Text(text = "Clear Login Data")
                    }

                }
            }

            Row {
                Card(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                    ) {
                        // The text column and the switch column split the row 4:1, so the labels
                        // get four fifths of the width and the switch gets one fifth.
                        Column(
                            modifier = Modifier.weight(4f)
                        ) {
                            Text(
                                text = "Auto Login",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = "Login automatically",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .padding(10.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The preference is written before the local state changes, so the
                            // next recomposition's call to isAutoLogin reads the same value the
                            // switch now shows.
                            Switch(checked = checked, onCheckedChange = { isChecked ->
                                if (isChecked) {
                                    setAutoLogin(context)
                                } else {
                                    disableAutoLogin(context)
                                }
                                checked = isChecked
                            })
                        }
                    }
                }
            }
        }
    }
}

private fun setAutoLogin(context: Context) {
    val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // The true value is stored, but isAutoLogin ignores it and only checks whether the key is
    // present.
    editor.putBoolean("autoLogin", true)
    editor.apply()
    showToast("Auto login enabled")
}

private fun isAutoLogin(context: Context): Boolean {
    val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    // Returns true whenever the key exists, whatever it holds. This file only ever writes true
    // under the key or removes it.
    return prefs.contains("autoLogin")
}

private fun disableAutoLogin(context: Context) {
    val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // Disabling removes the key instead of storing false, because presence alone counts as
    // enabled.
    editor.remove("autoLogin")
    editor.apply()
    showToast("Auto login disabled")
}

private fun clearWidgetData(context: Context) {
    val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // Both keys are removed in one edit, so they are dropped together by a single apply. Removing
    // a key that is not present does nothing.
    editor.remove("TimetableWidgetData")
    editor.remove("timetable")
    editor.apply()
    showToast("Widget data cleared")
}

private fun clearLoginData(context: Context) {
    val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // Only the username and password keys are dropped. The autoLogin flag is left as it is, so the
    // switch keeps its state after this.
    editor.remove("glearn_username")
    editor.remove("glearn_password")
    editor.apply()
    showToast("Login data cleared")
}

@Preview(showBackground = true)
@Composable
private fun Preview() {
    // The preview wraps the screen in Background. The screen still takes its context from
    // LocalContext for the preference reads.
    Background {
        PreferencesScreen()
    }
}
