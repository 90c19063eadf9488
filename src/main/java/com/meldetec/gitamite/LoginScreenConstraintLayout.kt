/*
 * Builds a login screen inside a ConstraintLayout scope, where a circular logo box is constrained
 * against a fixed-width credentials card. Each invocation writes contentTracker, records the
 * scope's helper hash, resets the scope and creates fresh refs before attaching constraints. When
 * the hash differs after both children are added, onHelpersChanged is queued to run after
 * composition. The suppressions let the code reach scope members hidden from ordinary callers.
 */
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.navigation.NavController

class LoginScreenConstraintLayout(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val navController: NavController,
) {
    @Composable
    operator fun invoke() {
        contentTracker.value = Unit
        // The hash is read before reset so the final check can tell whether this pass changed the
        // scope's helpers.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()
        val (card, logoImg) = scope.createRefs()
        Box(modifier =
            with(scope) {
                Modifier
                    .background(color = colorResource(id = R.color.ic_launcher_background), shape = CircleShape)
                    .clip(CircleShape)
                    .constrainAs(
                        ref = logoImg, constrainBlock =
                            remember(card) {
                                // Keyed on card, so the block is rebuilt only when a new ref
                                // replaces it.
                                circleConstraintBlock(card)
                            },
                    )
            },
            Alignment.TopStart
        ) {
            Image(
                painterResource(id = R.drawable.logo), contentDescription = "",
                Modifier.padding(10.dp)
            )
        }
        CredentialsCard(navController,
            with(scope) { Modifier.width(270.dp).constrainAs(card, cardConstraintBlock) }
        )
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(onHelpersChanged)
        }
    }
}
