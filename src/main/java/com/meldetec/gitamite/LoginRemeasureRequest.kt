@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * This class invokes a remeasure request.
 *
 * @param remeasureRequesterState MutableState object used to request a remeasure.
 * @param constraintSet The [ConstraintSetForInlineDsl] object used to set the constraints as
 * dirty. */
class LoginRemeasureRequest(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    /**
     * Flipping the boolean makes each call a state change that the measure policy observes.
     */
    override fun invoke() {
        // Toggle the value of the remeasure requester object
        remeasureRequesterState.value = !remeasureRequesterState.value
        // Marks the constraints dirty so the next measure recomputes them.
        constraintSet.knownDirty = true
    }
}
