package com.fenraro.app.feature.apps

import java.util.concurrent.atomic.AtomicReference

/**
 * Passes input and the captured trimmed value to the repository's importDefinition. nameRef lets
 * the caller read the imported name afterwards.
 */
internal class ImportDefinitionAndReload(
    private val nameRef: AtomicReference<String?>,
    private val model: AppsViewModel,
    private val trimmed: String,
) : suspend (String) -> Unit {
    // Imports the definition, remembers the imported app's name and reloads the list.
    override suspend fun invoke(input: String) {
        // The name is stored before loadApps runs, so it is set even if reloading the list fails;
        // a failing import leaves nameRef unchanged.
        nameRef.set(model.repo.importDefinition(input, trimmed).name)
        model.loadApps()
    }
}
