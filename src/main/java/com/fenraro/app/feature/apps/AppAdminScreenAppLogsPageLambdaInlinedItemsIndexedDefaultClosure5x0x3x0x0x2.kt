package com.fenraro.app.feature.apps

class AppAdminScreenAppLogsPageLambdaInlinedItemsIndexedDefaultClosure5x0x3x0x0x2(private val items: List<String>) : (Int) -> Any? {
    /**
     * Every row gets a null content type, so all log rows share one type. Reading items[index]
     * still throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
