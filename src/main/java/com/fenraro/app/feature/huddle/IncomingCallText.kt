/*
 * Builds the title and subtitle text for an incoming call. A call reads as a channel call only
 * when its label trims to a "#"-prefixed name and it isn't marked direct; otherwise it reads as a
 * personal call.
 */
package com.fenraro.app.feature.huddle

/** Title and subtitle copy for incoming calls (channel vs DM). */
object IncomingCallText {
    fun channelName(info: ActiveHuddleInfo): String? {
        if (info.isDirect == true) return null
        return channelName(info.channelLabel)
    }

    /**
     * Collapses any run of leading "#" to one, so "  ##general" gives "#general", while a bare "#"
     * yields null.
     */
    fun channelName(label: String): String? {
        val trimmed = label.trim()
        if (!trimmed.startsWith("#")) return null
        val name = trimmed.trimStart('#')
        if (name.isEmpty()) return null
        return "#$name"
    }

    fun title(info: ActiveHuddleInfo): String =
        if (channelName(info) == null) {
            "${info.callerName} is calling you"
        } else {
            "${info.callerName} started a ${if (info.withVideo) "video call" else "huddle"}"
        }

    fun subtitle(info: ActiveHuddleInfo): String {
        val location = channelName(info)
        if (location != null) return "in $location"
        val callKind = if (info.withVideo) "Video call" else "Audio call"
        return if (CallLabels.isDmLabel(info.channelLabel)) "$callKind · ${info.channelLabel}" else callKind
    }
}
