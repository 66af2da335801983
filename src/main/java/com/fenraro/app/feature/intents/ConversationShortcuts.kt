package com.fenraro.app.feature.intents

import android.content.Context
import android.content.Intent
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.fenraro.app.MainActivity
import com.fenraro.app.R
import com.fenraro.app.core.model.DMChannel
import com.fenraro.app.core.text.sanitizeDisplayLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.Volatile

/**
 * One shortcut per recent conversation. The last three DMs are published as long-lived
 * dynamic shortcuts carrying a [Person], open the right chat through [DeepLinks], and are
 * cleared on sign-out so nothing from an old session lingers.
 */
object ConversationShortcuts {
    /**
     * Upper bound on published conversation shortcuts; pick() never returns more than this many
     * entries.
     */
    const val MAX = 3
    /**
     * Every shortcut id this object owns starts with this prefix, so only those are removed or
     * disabled and other dynamic shortcuts are left alone.
     */
    private const val PREFIX = "conv-"

    /** The id/label pairs published for a DM list, at most [MAX], archived excluded. */
    fun pick(dms: List<DMChannel>, currentUserId: String?): List<Pair<String, String>> =
        dms
            .filter { it.isArchived != true }
            // The list runs newest first (the server's order; the sidebar moves a DM with a new
            // message to the top): the first three are the most recent, newest at rank 0.
            .take(MAX)
            .map { conversation ->
                conversation.id to sanitizeDisplayLabel(conversation.title(currentUserId))
                    .ifBlank { "Conversation" }
                    .take(40)
            }

    /** Key of the last published set, so publishing the same shortcuts again is skipped. */
    @Volatile private var lastKey: String? = null

    /** Closes the begin/apply race: [clear] (sign-out) can interleave between a scheduled
     * publish's computation and its call into the shortcut manager. */
    private val guard = GenerationGuard()

    suspend fun publish(context: Context, dms: List<DMChannel>, currentUserId: String?) {
        // The generation is taken before any work, so a clear() that runs after this point
        // invalidates this publish.
        val generation = guard.begin()
        val picked = pick(dms, currentUserId)
        // Ids and labels are joined into one key, e.g. ids a and b labelled Ann and Bo give
        // "a:Ann|b:Bo". A renamed chat changes the key and is republished.
        val key = picked.joinToString("|") { "${it.first}:${it.second}" }
        // An unchanged set returns early and never touches the shortcut manager.
        if (key == lastKey) return
        // Shortcuts are built and pushed on the IO dispatcher, not the caller's thread.
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val shortcuts =
                picked.mapIndexed { index, (id, label) ->
                    ShortcutInfoCompat.Builder(app, PREFIX + id)
                        .setShortLabel(label)
                        .setLongLabel(label)
                        .setIcon(IconCompat.createWithResource(app, R.drawable.ic_shortcut_chat))
                        .setIntent(
                            DeepLinks.openConversationIntent(
                                Intent(app, MainActivity::class.java),
                                channelId = id,
                                messageId = null,
                            ),
                        )
                        .setLongLived(true)
                        .setPerson(Person.Builder().setName(label).setKey(id).build())
                        .setRank(index)
                        .build()
                }
            // The apply step only runs while no clear() has happened since begin(). Otherwise a
            // sign-out could be undone by a late publish.
            guard.runIfCurrent(generation) {
                runCatching {
                    val existing =
                        ShortcutManagerCompat.getDynamicShortcuts(app)
                            .map { it.id }
                            .filter { it.startsWith(PREFIX) }
                    // Prefixed ids no longer picked, such as an archived chat, are removed before
                    // the new set is pushed.
                    val stale = existing - shortcuts.map { it.id }.toSet()
                    if (stale.isNotEmpty()) ShortcutManagerCompat.removeDynamicShortcuts(app, stale)
                    // Re-enable the ids in case an earlier sign-out disabled them.
                    ShortcutManagerCompat.enableShortcuts(app, shortcuts)
                    // Pushing one at a time keeps each shortcut's rank from setRank(index), with
                    // the newest conversation at rank 0.
                    for (shortcut in shortcuts) {
                        ShortcutManagerCompat.pushDynamicShortcut(app, shortcut)
                    }
                }
                // The key is recorded only inside the guarded block, so a skipped apply lets the
                // next publish retry.
                lastKey = key
            }
        }
    }

    /** Remove every conversation shortcut (sign-out / no session). */
    fun clear(context: Context) {
        val app = context.applicationContext
        // Invalidating the generation makes any publish scheduled before this sign-out skip its apply step.
        guard.invalidate {
            // Resetting the key lets the first publish after signing back in go through, even with
            // identical conversations.
            lastKey = null
            // Best-effort: sign-out must never propagate a shortcut failure.
            runCatching {
                // Resolve their ids from both what is on screen (dynamic list) and what was
                // pinned — removeAllDynamicShortcuts only handles the former.
                val visible =
                    ShortcutManagerCompat.getDynamicShortcuts(app) +
                        ShortcutManagerCompat.getShortcuts(
                            app,
                            ShortcutManagerCompat.FLAG_MATCH_PINNED,
                        )
                val ids =
                    visible
                        .map { it.id }
                        .filter { it.startsWith(PREFIX) }
                        .distinct()
                // This removes every dynamic shortcut, including ones without the prefix.
                ShortcutManagerCompat.removeAllDynamicShortcuts(app)
                // Pinned shortcuts survive removeAllDynamicShortcuts, so the prefixed ids are
                // overwritten with a neutral label and intent, then disabled.
                if (ids.isNotEmpty()) {
                    // Scrub the target data from any pinned conversation shortcut on the
                    // launcher so its DM name does not survive sign-out.
                    ShortcutManagerCompat.updateShortcuts(
                        app,
                        ids.map { id ->
                            ShortcutInfoCompat.Builder(app, id)
                                .setShortLabel("nzero")
                                .setIntent(
                                    Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN),
                                ).build()
                        },
                    )
                    // Disabled shortcuts cannot be launched, and removeLongLivedShortcuts
                    // drops the long-lived registration of the conversation.
                    ShortcutManagerCompat.disableShortcuts(app, ids, "Signed out of nzero")
                    ShortcutManagerCompat.removeLongLivedShortcuts(app, ids)
                }
            }
        }
    }
}
