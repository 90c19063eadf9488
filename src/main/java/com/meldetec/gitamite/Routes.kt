/*
 * Names the navigation destinations; the indentation is visual only, and the enum itself is flat.
 */
package com.meldetec.gitamite

enum class Routes {
    Login,
    Dashboard,
    Attendance,
        Timetable,
        Courses,
            CourseStructure,
        AcademicTrack,
        NoticeBoard,
        ExamTimetables,
        Results,
        CDL,
    Preferences
}
