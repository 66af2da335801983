package com.fenraro.app.feature.apps

/** Forwards log query changes to [AppsViewModel.setLogQuery]. */
internal class SetLogQuery(private val receiver: AppsViewModel) : (String) -> Unit {
    /**
     * No trimming or debounce is done here; the view model gets the text as typed.
     */
    override fun invoke(query: String) {
        // Called on every query change, so each edit reaches the view model straight away.
        receiver.setLogQuery(query)
    }
}
