/*
 * Turns a list index into the content type of the item there.
 */
package com.fenraro.app.feature.apps

class AllowedMemberContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
