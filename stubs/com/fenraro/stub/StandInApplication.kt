/*
 * STAND-IN host wiring for the tests and the start under Robolectric: the app's own
 * NzeroApplication, with the stand-ins handed in where the code takes them (createContainer):
 * the stand-in server (started here, and the app's own server setting pointed at it), its push
 * provider, the stand-in call room for huddles, and the stand-in Android Keystore.
 */
package com.fenraro.stub

import com.fenraro.app.app.AppContainer
import com.fenraro.app.app.NzeroApplication
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.feature.huddle.createHuddleManager

class StandInApplication : NzeroApplication() {
    lateinit var server: StandInServer
        private set

    override fun onCreate() {
        // What the merged manifest's startup provider does on a device before the application
        // starts: ProcessLifecycleOwner, the app's foreground signal (Robolectric runs no provider).
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }

    override fun createContainer(): AppContainer {
        StandInKeystore.install()
        if (!::server.isInitialized) server = StandInServer().start()
        // The server setting, as the sign-in screen's server field stores it.
        getSharedPreferences("nzero_prefs", MODE_PRIVATE).edit().putString(ServerConfig.KEY, server.domain).commit()
        return AppContainer(
            this,
            pushProvider = { StandInPushProvider(server) },
            huddleManagerFactory = { ctx, c -> createHuddleManager(ctx, c) { StandInCallRoom(server.huddles.media) } },
        )
    }

    /** A second start of the process: a new container over what the first one stored. */
    fun restart() {
        container = createContainer()
    }

    override fun onTerminate() {
        server.close()
        super.onTerminate()
    }
}
