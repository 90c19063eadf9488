@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import androidx.navigation.NavController
import kotlinx.coroutines.channels.Channel

/**
 * This Composable function is the content of the [ConstraintLayout].
 *
 * @param contentTracker The Unit parameter to trigger recomposition of the content.
 * @param compositionSource The [CompositionSource] object to keep track of the source of the current composition.
 * @param scope The [ConstraintLayoutScope] object to define the constraints for the layout.
 * @param channel The [Channel] object to communicate with the parent composition.
 * @param start The start state handed to the side effect.
 * @param end The end state handed to the side effect.
 * @param navController The [NavController] object to handle navigation.
 */
class LoginConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val navController: NavController
) {
    /**
     * The Composable function that represents the LoginConstraintContent.
     */
    @Composable
    fun Content() {
        // Written on every composition so that the measure policy, which reads this state, can be
        // invalidated when the content recomposes.
        contentTracker.value = Unit
        // Only the first source sticks; later compositions keep whatever value was already
        // recorded.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Must run before createRefs so each composition starts the scope from the same state and
        // the refs line up with the previous pass.
        scope.reset()
        val (cardElement, imageElement) = scope.createRefs()

        // Image element
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = with(scope) {
                // The background and the clip both use CircleShape, so the padded logo is cut to
                // the same circle as its fill. remember keyed on cardElement keeps the same
                // constraint block while that ref is unchanged.
                Modifier
                    .background(
                        color = colorResource(id = R.color.ic_launcher_background),
                        CircleShape
                    )
                    .clip(CircleShape)
                    .constrainAs(
                        imageElement,
                        remember(cardElement) { circleConstraintBlock(cardElement) }
                    )
            }) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "",
                modifier = Modifier.padding(10.dp)
            )
        }

        // Card element
        CredentialsCard(navController, modifier = with(scope) {
            // Fixed 270dp width for the card; its placement comes from cardConstraintBlock.
            Modifier
                .width(270.dp)
                .constrainAs(cardElement, cardConstraintBlock)
        })

        // SideEffect for communication with the parent composition
        SideEffect(
            effect = remember(scope, channel) {
                // Rebuilt only when scope or channel changes; SideEffect runs it after every
                // successful composition.
                LoginLayoutSideEffect(
                    scope,
                    start,
                    end,
                    channel
                )
            }
        )
    }
}
