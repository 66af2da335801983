/*
 * Reports a null content type for each log line index.
 */
package com.fenraro.app.feature.apps

class LogLineNullContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
