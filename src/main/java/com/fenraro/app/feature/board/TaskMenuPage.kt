package com.fenraro.app.feature.board

/** Which page of the task menu is showing. */
internal enum class TaskMenuPage { ROOT, MOVE, PRIORITY }
