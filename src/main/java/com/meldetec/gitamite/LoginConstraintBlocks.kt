@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * The logo's circle: centred above the credentials card.
 */
fun circleConstraintBlock(card: ConstrainedLayoutReference): ConstrainScope.() -> Unit = { linkToCard(card) }

/**
 * The credentials card: centred in the screen.
 */
val cardConstraintBlock: ConstrainScope.() -> Unit = { linkToParentEdges() }

/**
 * Run after each composition of the login content: hands the scope's constraints on through
 * sendConstraintSet.
 */
class LoginLayoutSideEffect(
    private val scope: ConstraintLayoutScope,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() = sendConstraintSet(scope, start, end, channel)
}
