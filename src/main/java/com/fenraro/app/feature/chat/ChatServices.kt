package com.fenraro.app.feature.chat

import android.content.Context
import com.fenraro.app.app.AppContainer
import com.fenraro.app.feature.chat.compose.AttachmentImport
import com.fenraro.app.feature.chat.compose.DraftStore
import com.fenraro.app.feature.chat.media.MediaBearer
import com.fenraro.app.feature.chat.media.MediaClient
import com.fenraro.app.feature.chat.media.MediaEnv
import com.fenraro.app.feature.chat.e2e.LegacyE2EService
import com.fenraro.app.feature.chat.e2e.PrefsE2EKeyStore
import java.util.WeakHashMap

/** The conversation's per-account services, shared by every screen of one signed-in account. */
object ChatServices {
    /**
     * Keyed weakly by container so a discarded container's stores can be collected; WeakHashMap
     * isn't thread-safe, hence the synchronized blocks.
     */
    private val draftStores = WeakHashMap<AppContainer, MutableMap<String, DraftStore>>()
    private val e2eServices = WeakHashMap<AppContainer, LegacyE2EService>()

    /** The DM decryptor: one per container, so every conversation shares its device key and session keys. */
    fun e2e(container: AppContainer, appContext: Context): LegacyE2EService = synchronized(e2eServices) {
        e2eServices.getOrPut(container) {
            // The device model names this device to the service, with "Android" when the model is
            // null.
            LegacyE2EService(container.apiClient, PrefsE2EKeyStore(appContext), android.os.Build.MODEL ?: "Android")
        }
    }

    /** The account's draft store: one instance, so the sidebar sees the drafts the composer saves. */
    fun drafts(container: AppContainer, userId: String): DraftStore = synchronized(draftStores) {
        // One map per container, then one store per user id within it.
        draftStores.getOrPut(container) { HashMap() }
            .getOrPut(userId) { DraftStore(container.diskCache) { container.accountScope(userId) } }
    }

    /**
     * The account's media environment: files resolve against the server's base URL, and the bearer
     * goes only to the server's own origin (the media auth decides).
     */
    fun media(container: AppContainer, appContext: Context): MediaEnv = MediaEnv(
        { container.serverConfig.baseUrl },
        MediaClient(bearer = object : MediaBearer {
            override fun bearerToken(url: String): String? = container.mediaAuth.bearerToken(url)
        }),
    )

    /** Drops what the signed-out account left on the device: its draft stores and unsent attachments. */
    fun clearAccountData(context: Context) {
        // Clears every container's stores, not only the signed-out account's.
        synchronized(draftStores) { draftStores.clear() }
        synchronized(e2eServices) { e2eServices.clear() }
        // Deletes the whole outbox directory, including attachments of sends still pending.
        AttachmentImport.outboxDir(context).deleteRecursively()
    }
}
