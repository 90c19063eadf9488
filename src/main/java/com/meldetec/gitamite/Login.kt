/*
 * Shows a login screen and checks the entered credentials by posting them as a form to a login
 * page. LoginScreen keeps its constraint-layout state in remember and passes it to a measure
 * policy that places the credentials card. CredentialsCard takes its starting username and
 * password from SharedPreferences named after the package, and it calls loginGlearn either once on
 * its own or when the button is pressed. loginGlearn runs on an IO coroutine: it fetches the page,
 * copies its hidden fields into a multipart form, posts it, saves the credentials on success and
 * reports the result through a callback. Each caller moves to the main dispatcher before it
 * navigates.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.layout.MultiMeasureLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.core.widgets.Optimizer
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.meldetec.gitamite.helper.requests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import org.jsoup.Jsoup

/**
 * Preview wrapper that gives LoginScreen a fresh nav controller inside Background.
 */
@Composable
private fun Preview() {
    val navController = rememberNavController()
    Background {
        LoginScreen(navController = navController)
    }
}

@Composable
fun LoginScreen(navController: NavController) {
    Scaffold { innerPadding ->
        Card(modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.5f),
            content = { Spacer(modifier = Modifier) })
        // The logo's circle above the credentials card, laid out by a constraint layout that is
        // put together from the login parts below.
        val density = LocalDensity.current
        // Each object is remembered so that the measure policy and the content lambda share the
        // same instances across recompositions.
        val measurer = remember { Measurer(density) }
        val scope = remember { ConstraintLayoutScope() }
        val remeasureRequesterState = remember { mutableStateOf(false) }
        val constraintSet = remember { ConstraintSetForInlineDsl(scope) }
        // neverEqualPolicy makes even a write of Unit count as a change, so anything that reads
        // this state is invalidated on every write.
        val contentTracker = remember { mutableStateOf(Unit, neverEqualPolicy()) }
        // Keyed on navController, so the layout content is built again only when a different
        // controller is passed in.
        val content = remember(navController) {
            LoginScreenConstraintLayout(
                contentTracker, scope, LoginRemeasureRequest(remeasureRequesterState, constraintSet), navController
            )
        }
        // MultiMeasureLayout is deprecated, and this annotation silences only that warning.
        @Suppress("DEPRECATION")
        MultiMeasureLayout(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .semantics(properties = LoginDesignInfoSemantics(measurer)),
            measurePolicy = LoginConstraintMeasurePolicy(
                contentTracker, measurer, constraintSet, Optimizer.OPTIMIZATION_STANDARD, remeasureRequesterState
            ),
            content = { content() }
        )
    }
}

@Composable
fun CredentialsCard(controller: NavController, modifier: Modifier) {
    val context = LocalContext.current
    // This is the same preferences file that loginGlearn writes, so a successful login fills in
    // these fields the next time the card is shown.
    val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    var username by remember {
        mutableStateOf(
            sharedPreferences.getString(
                "glearn_username", ""
            ).toString()
        )
    }
    var password by remember {
        mutableStateOf(
            sharedPreferences.getString(
                "glearn_password", ""
            ).toString()
        )
    }
    val passwordVisibility = remember { mutableStateOf(false) }
    var loader by remember { mutableStateOf(false) }
    var autoLoginDone by remember { mutableStateOf(false) }
    // Log in once automatically with the saved credentials
    if ((sharedPreferences.contains("autoLogin") && username != "" && password != "") && !autoLoginDone) {
        loader = true
        // Set before the login starts, so the recomposition caused by changing loader does not
        // start a second automatic attempt.
        autoLoginDone = true
        loginGlearn(context, username, password) { success ->
            loader = false
            // The callback runs on the IO coroutine of loginGlearn, so navigation is launched on
            // the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                navigateToDashboardOnLogin(controller, success)
            }
        }
    }
    ElevatedCard(modifier = modifier) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(20.dp)
        ) {

            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text(text = "Username") }
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(text = "Password") },
                trailingIcon = { PasswordVisibilityToggle(passwordVisibility) },
                visualTransformation = if (passwordVisibility.value)
                    VisualTransformation.None
                else PasswordVisualTransformation()
            )
            // The cast requires the composition's context to be an Activity; any other context
            // throws ClassCastException on the first press.
            Button(
                onClick = {
                    closeKeyboard(context as Activity)
                    loader = true
                    loginGlearn(
                        context,
                        username,
                        password
                    ) { success ->
                        CoroutineScope(Dispatchers.Main).launch {
                            navigateToDashboardOnSubmit(controller, success)
                        }
                        // launch does not wait for the navigation, so loader is cleared right
                        // after it is only scheduled.
                        loader = false
                    }
                }, modifier = Modifier.padding(0.dp, 20.dp, 0.dp, 0.dp).height(40.dp)
            ) {
                LoginButtonContent(loader)
            }
        }
    }
}

/**
 * Returns the launched Job. Without an exception, callback is called with true only after the
 * credentials are saved, and with false otherwise.
 */
fun loginGlearn(context: Context, username: String, password: String, callback: (Boolean) -> Unit) =
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            requests.clearCookieManager()
            val glearn = requests.get("https://login.gitam.edu/Login.aspx")
            // ResponseBody.string() reads the whole page into memory, and the body can be read
            // only once.
            val soup = Jsoup.parse(glearn.body.string())
            // The three hidden state fields come from the page just fetched. If an id is missing,
            // Jsoup's val() yields an empty string, so the form is still built.
            val body: MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("__VIEWSTATE", soup.select("#__VIEWSTATE").`val`())
                .addFormDataPart(
                    "__VIEWSTATEGENERATOR", soup.select("#__VIEWSTATEGENERATOR").`val`()
                )
                .addFormDataPart("__EVENTVALIDATION", soup.select("#__EVENTVALIDATION").`val`())
                .addFormDataPart("txtusername", username).addFormDataPart("password", password)
                .addFormDataPart("Submit", "LOGIN").addFormDataPart("__VIEWSTATEENCRYPTED", "")
                .addFormDataPart("__EVENTTARGET", "").addFormDataPart("__EVENTARGUMENT", "")
                .build()
            // Success is decided only by whether the string form of the post result contains
            // "dashboard"; any other result is reported as invalid credentials.
            if (requests.post("https://login.gitam.edu/Login.aspx", body).toString()
                    .contains("dashboard")
            ) {
                // apply() stores the values asynchronously without blocking this coroutine.
                with(sharedPreferences.edit()) {
                    putString("glearn_username", username)
                    putString("glearn_password", password)
                    apply()
                }
                callback(true)
            } else {
                showToast("Invalid Credentials")
                callback(false)
            }
        } catch (e: Exception) {
            // Any failure, such as a network error or a parsing error, ends here and is reported
            // as false after a toast.
            println(e)
            showToast("Unable to Login")
            callback(false)
        }
    }


/**
 * Hides the soft keyboard through the focused view's window token; if no view has focus, nothing
 * is done.
 */
private fun closeKeyboard(context: Activity) {
    val view = context.currentFocus
    if (view != null) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
