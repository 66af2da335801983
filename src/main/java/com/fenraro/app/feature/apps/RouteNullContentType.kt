package com.fenraro.app.feature.apps

// Routes have no content type; the item is still read for the index.
class RouteNullContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        // The read still throws for an index outside the list, even though null is returned.
        val item = items[index]

        // Always null, so every route row shares one content type.
        return null
    }
}
