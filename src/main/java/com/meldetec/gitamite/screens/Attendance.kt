package com.meldetec.gitamite.screens

/**
 * progress is kept as text; callers must parse it if they need a number.
 */
data class Attendance(
    val subjectCode: String,
    val subjectName: String,
    val progress: String
)
