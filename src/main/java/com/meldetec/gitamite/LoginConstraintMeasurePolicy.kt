@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * This class is custom layout MeasurePolicy for our Login page.
 *
 * @param contentTracker Unit object to keep track of the content of the composition.
 * @param measurer The [Measurer] object used to measure the layout.
 * @param constraintSet The [ConstraintSetForInlineDsl] object used to define the constraints.
 * @param optimizationLevel The optimization level of the constraints.
 * @param remeasureRequesterState MutableState object used to request a remeasure.
 */
class LoginConstraintMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean> // Remeasure requester object
) : MeasurePolicy {

    /**
     * This function is used to measure the layout.
     *
     * @param measurables The list of Measurables.
     * @param constraints The constraints for the layout.
     * @return The [MeasureResult] object.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The value is discarded; reading it here subscribes measurement to the write made during
        // composition, so recomposed content triggers a new measure.
        contentTracker.value // Subscribe reads of content changes
        // Measure the layout.
        val placeable = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        // Read after measuring so that any toggle by LoginRemeasureRequest invalidates this
        // measure and forces it to run again.
        remeasureRequesterState.value // Subscribe read of remeasure requester object
        return layout(placeable.width, placeable.height) {
            // Placement happens in the layout block, using the sizes computed by performMeasure
            // above.
            with(measurer) { this@layout.performLayout(measurables) }
        }
    }
}
