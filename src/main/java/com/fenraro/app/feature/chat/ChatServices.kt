package com.fenraro.app.feature.chat

import android.content.Context
import com.fenraro.app.app.AppContainer
import com.fenraro.app.feature.chat.compose.AttachmentImport
import com.fenraro.app.feature.chat.compose.DraftStore
import java.util.WeakHashMap

/** The conversation's per-account services, shared by every screen of one signed-in account. */
object ChatServices {
    private val draftStores = WeakHashMap<AppContainer, MutableMap<String, DraftStore>>()

    /** The account's draft store: one instance, so the sidebar sees the drafts the composer saves. */
    fun drafts(container: AppContainer, userId: String): DraftStore = synchronized(draftStores) {
        draftStores.getOrPut(container) { HashMap() }
            .getOrPut(userId) { DraftStore(container.diskCache) { container.accountScope(userId) } }
    }

    /** Drops what the signed-out account left on the device: its draft stores and unsent attachments. */
    fun clearAccountData(context: Context) {
        synchronized(draftStores) { draftStores.clear() }
        AttachmentImport.outboxDir(context).deleteRecursively()
    }
}
