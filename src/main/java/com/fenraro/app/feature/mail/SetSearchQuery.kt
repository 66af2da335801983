package com.fenraro.app.feature.mail

/** Bound reference to [MailViewModel.setSearch]; pushes the query text into the search filter. */
internal class SetSearchQuery(
    private val receiver: Any?
) : (String) -> Unit {
    /**
     * The cast throws ClassCastException if the receiver is not a MailViewModel.
     */
    override fun invoke(query: String) {
        (receiver as MailViewModel).setSearch(query)
    }
}
