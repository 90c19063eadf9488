/*
 * Snapshots the scope's constraints into a RawConstraintSet, then either seeds the start and end
 * states or queues the set on a channel; the suppressions permit use of these internal library
 * members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

fun sendConstraintSet(
    scope: ConstraintLayoutScope,
    start: MutableState<RawConstraintSet?>,
    end: MutableState<RawConstraintSet?>,
    channel: Channel<RawConstraintSet>
) {
    val set = RawConstraintSet(scope.containerObject.clone())

    // The first set seeds both states; later sets are sent through the channel
    if (start.value == null || end.value == null) {
        start.value = set; end.value = start.value
    } else {
        // trySend never suspends, so if the channel cannot accept the set, it is dropped.
        channel.trySend(set)
    }
}
