@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.meldetec.gitamite

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

/**
 * This class is used to set the design info provider for the [Measurer] added to the
 * [SemanticsPropertyReceiver].
 *
 * @param measurer The [Measurer] object.
 */
class LoginDesignInfoSemantics(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Exposes the measurer through semantics so tooling can query layout design information.
        receiver.designInfoProvider = measurer
    }

}
