/*
 * Suspending action that asks the given model to remove its stored slug's definition.
 */
package com.fenraro.app.feature.apps

internal class RemoveAppDefinition(
    private val slug: String,
) : suspend (AppsViewModel) -> Unit {
    override suspend fun invoke(model: AppsViewModel) {
        model.removeDefinition(slug)
    }
}
