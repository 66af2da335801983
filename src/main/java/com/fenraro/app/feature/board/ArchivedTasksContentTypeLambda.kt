/*
 * Maps a list index to the content type of the archived task at that position.
 */
package com.fenraro.app.feature.board

internal class ArchivedTasksContentTypeLambda(
    private val contentType: (BoardTask?) -> Any?,
    private val items: List<BoardTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
