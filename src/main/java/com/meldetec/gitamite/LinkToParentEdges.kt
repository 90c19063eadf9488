/*
 * Constrains all four edges of an element to the matching parent edges.
 */
package com.meldetec.gitamite

import androidx.constraintlayout.compose.ConstrainScope

fun ConstrainScope.linkToParentEdges() {
    top.linkTo(parent.top); bottom.linkTo(parent.bottom); start.linkTo(parent.start); end.linkTo(parent.end)
}
