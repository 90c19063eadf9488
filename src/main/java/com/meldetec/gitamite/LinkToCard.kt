/*
 * Pins an element horizontally to the parent and vertically between the parent's top and the
 * card's top.
 */
package com.meldetec.gitamite

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

fun ConstrainScope.linkToCard(card: ConstrainedLayoutReference) {
    top.linkTo(parent.top); bottom.linkTo(card.top); start.linkTo(parent.start); end.linkTo(parent.end)
}
