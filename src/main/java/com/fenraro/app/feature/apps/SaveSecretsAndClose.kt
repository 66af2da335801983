package com.fenraro.app.feature.apps

// Saves the secrets and closes the editor once the save succeeded.
internal class SaveSecretsAndClose : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(
        model: AppsViewModel
    ) {
        // The editor closes only after a successful save, so failed input is kept.
        if (model.saveSecrets()) {
            // closeSecrets runs only after saveSecrets has returned true, never alongside it.
            model.closeSecrets()
        }
    }
}
