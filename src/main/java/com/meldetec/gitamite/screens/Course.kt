/*
 * Holds one course's code, name, type and credits, all as text.
 */
package com.meldetec.gitamite.screens

data class Course(val courseCode: String, val courseName: String, val courseType: String, val credits: String)
