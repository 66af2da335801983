package com.fenraro.app.app

import android.app.Application

/**
 * Subclasses can override createContainer to supply a different container.
 */
open class NzeroApplication : Application() {
    lateinit var container: AppContainer
        internal set

    override fun onCreate() {
        super.onCreate()
        // Must run before touching push, since container is lateinit and unset until here.
        container = createContainer()

        // touch push so it is created at startup.
        container.push
    }

    /**
     * factory hook for the dependency container.
     */
    protected open fun createContainer(): AppContainer = AppContainer(this)
}
