package com.fenraro.app.feature.board

// Maps a list index to the key of the archived task at that position.
internal class ArchivedTasksKeyLambda(
    private val key: (BoardTask) -> Any,
    private val items: List<BoardTask>,
) : (Int) -> Any {
    /**
     * Indexes outside items throw, so index must stay within its bounds.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
