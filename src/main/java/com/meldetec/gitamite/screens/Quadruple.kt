/*
 * A plain value holder for four values of independent types.
 */
package com.meldetec.gitamite.screens

data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
