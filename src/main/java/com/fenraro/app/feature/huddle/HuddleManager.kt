package com.fenraro.app.feature.huddle

import android.content.Intent
import com.fenraro.app.core.auth.User
import com.fenraro.app.core.model.Channel
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.LobbyTopic
import com.fenraro.app.core.realtime.RealtimeHub
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.Subscription
import com.fenraro.app.core.text.sanitizeDisplayLabel
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns the local side of a huddle: connecting to the active room,
 * local media state, remote participants, routes, and reconnect state.
 */
class HuddleManager(
    internal val api: ApiClient,
    internal val realtime: RealtimeHub,
    internal val roomFactory: () -> CallRoom,
    private val currentUser: () -> User?,
    internal val scope: CoroutineScope,
    private val callService: CallServiceController = NoCallService,
    internal val now: () -> Long = WallClock,
    // Read lazily, so media URLs are checked against whatever backend the
    // session is currently pointed at.
    private val apiBaseUrl: () -> String = { "" },
    // When true, media URLs are accepted without checking them against the
    // API host.
    private val allowInsecureMedia: Boolean = false,
) {
    companion object {
        const val RING_TIMEOUT_MS = 30_000L
        private val ACTIVE_LIST = ListSerializer(ActiveHuddleResponse.serializer())

        val NoCallService: CallServiceController = object : CallServiceController {
            override fun start() {}
            override fun stop() {}
        }
    }

    internal val _state = MutableStateFlow(HuddleState())
    val state: StateFlow<HuddleState> = _state.asStateFlow()
    // Owned by the manager rather than by one CallRoom.
    val conversation = HuddleConversation(api, now)
    val assistant = HuddleAssistant(api, realtime) {
        val s = _state.value
        s.channelId?.let { channelId ->
            AssistantCallContext(channelId, s.channelLabel.orEmpty(), s.sessionId, s.workspaceId ?: workspaceId, displayName())
        }
    }

    internal var room: CallRoom? = null
    private var eventsJob: Job? = null
    private var joinJob: Job? = null
    // Bumped by every join and leave so a superseded join attempt can tell
    // it is stale.
    internal var joinGeneration = 0
    private var serviceStarted = false
    internal var roomEventsJob: Job? = null
    // Our own participant identity, split from the room metadata so a
    // device-handoff notice can be aimed at exactly this device. Null until
    // connected; cleared on leave.
    private var localUserId: String? = null
    private var localDeviceId: String? = null

    // The workspace the active-huddle list is fetched for.
    private var workspaceId: String? = null
    // Realtime subscription to the active call's channel topic.
    private var channelSubscription: Subscription? = null

    // --- Incoming-call ringing -----------------------------------------
    // Ring history keyed by session or room, with the time each one rang.
    private val rungSessions = HashMap<String, Long>()
    // Display names already resolved for user ids.
    private val callerNames = HashMap<String, String>()
    // Clears the incoming call after RING_TIMEOUT_MS, if it is still the one
    // presented.
    private var ringTimeout: Job? = null
    // Resolves a channel id to the local label for that channel; returns null
    // until setLocalLabels wires a lookup.
    private var localLabel: (String) -> LocalCallTarget? = { null }

    fun start() {
        // A second call to start() does nothing, so realtime events are never collected twice.
        if (eventsJob != null) return
        eventsJob = scope.launch { realtime.events.collect(ForwardHuddleSocketEvents(this@HuddleManager)) }
    }

    /**
     * A join is requested here, then actually performed by the connecting
     * surface once the microphone permission decision is known. A second
     * request for the live room is idempotent and maximizes it.
     */
    fun requestJoin(channelId: String, channelLabel: String, isDirect: Boolean?, withVideo: Boolean, workspaceId: String?) {
        val s = _state.value
        // A repeated request for the room already live or connecting only maximizes it and leaves
        // any pending join untouched.
        if (s.channelId == channelId && (s.isConnected || s.isConnecting)) {
            _state.update { it.copy(showCallScreen = true) }
            return
        }
        // Each request gets a fresh token, so a connecting surface can tell one request from a
        // later one for the same channel.
        val requestToken = UUID.randomUUID().toString()
        _state.update {
            it.copy(
                pendingJoin = JoinRequest(
                    channelId = channelId,
                    channelLabel = channelLabel,
                    isDirect = isDirect,
                    withVideo = withVideo,
                    workspaceId = workspaceId,
                    id = requestToken,
                ),
            )
        }
    }

    fun cancelPendingJoin(notice: String? = null) = _state.update {
        it.copy(pendingJoin = null, callEndedNotice = notice ?: it.callEndedNotice)
    }

    fun join(channelId: String, channelLabel: String, isDirect: Boolean?, withVideo: Boolean, workspaceId: String?) {
        // Re-joining the room you are already in just brings back the full
        // call screen (e.g. after minimize); it must not tear the call down.
        val s = _state.value
        // Re-joining the current room also clears pendingJoin, since the request has been served.
        if (s.channelId == channelId && (s.isConnected || s.isConnecting)) {
            _state.update { it.copy(showCallScreen = true, pendingJoin = null) }
            return
        }
        // Any other call is left first, so two rooms never run at once.
        if (s.channelId != null) leave()

        // Cancel the previous attempt and bump the generation so a superseded
        // join can tell it is stale.
        joinJob?.cancel()
        // The generation is captured before launching the join, so the connect closure can compare
        // it with joinGeneration and drop its result if a leave or a later join has bumped it.
        val generation = ++joinGeneration

        val roomName = huddleRoomName(channelId)
        // A local label wins over the label the request carried.
        val local = localLabel(channelId)
        val isDirect = local?.isDirect ?: isDirect
        val label = local?.title ?: CallLabels.forCallTitle(channelLabel, isDirect)
        // Keep the previous workspace when the request names none.
        this.workspaceId = workspaceId ?: this.workspaceId
        ringTimeout?.cancel()
        _state.update {
            it.copy(
                pendingJoin = null,
                channelId = channelId,
                roomName = roomName,
                channelLabel = label,
                isDirect = isDirect,
                sessionId = null,
                workspaceId = workspaceId,
                withVideo = withVideo,
                isConnecting = true,
                isConnected = false,
                isReconnecting = false,
                showCallScreen = true,
                callEndedNotice = null,
                connectionError = null,
                controlError = null,
                micEnabled = false,
                cameraEnabled = false,
                screenSharing = false,
                participants = emptyList(),
                incomingCall = null,
            )
        }
        // Follow the channel's realtime topic for the duration of the call.
        channelSubscription?.close()
        // The previous channel subscription is closed first, so only the current call's topic is
        // followed.
        channelSubscription = realtime.subscribe(LobbyTopic.channel(channelId))

        val myName = displayName()
        joinJob = scope.launch(
            block = JoinHuddleRoom(roomName, myName, channelId, withVideo, this, generation, label)
        )
    }

    internal fun startCallService() {
        // The service is started and stopped at most once per call, because the flag makes
        // repeated calls do nothing.
        if (serviceStarted) return
        serviceStarted = true
        callService.start()
    }

    internal fun stopCallService() {
        if (!serviceStarted) return
        serviceStarted = false
        callService.stop()
    }

    /** Whether media at `url` may be used by this client. */
    internal fun isAllowedMediaUrl(url: String): Boolean =
        allowInsecureMedia || MediaUrlPolicy.isAllowed(url, apiBaseUrl())

    /** A short, user-facing line for a failed join. */
    internal fun joinErrorMessage(e: Exception): String = when {
        e is UntrustedServerException -> "The server returned an unexpected call address."
        e is ApiException.Http && e.status == 403 -> "You don't have access to this huddle."
        e is ApiException.Http && e.status == 503 -> "Huddles aren't available on this server right now."
        e is ApiException -> e.userMessage
        else -> "Couldn't connect to the call. Check your connection and try again."
    }

    /**
     * Recovers our identity from the room metadata, with the `user:device`
     * identity as a fallback.
     */
    internal fun readLocalIdentity(room: CallRoom) {
        val meta = room.localMetadata
            ?.let { runCatching { nzeroJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }
        val fromWire = (room.localIdentity ?: "").split(":", limit = 2)
        // A wire identity without exactly one ':' gives no user id, so a bare identity is never
        // taken as the user. With "u1:d1", the user is "u1" and the device "d1"; with "u1", both
        // the user and the device are null.
        localUserId = meta?.str("user_id") ?: fromWire.getOrNull(0)?.takeIf { fromWire.size == 2 }
        localDeviceId = meta?.str("device_id") ?: fromWire.getOrNull(1)
    }

    /** The signed-in user's name, or "User" when none is known. */
    private fun displayName(): String {
        val user = currentUser()
        return user?.displayName?.takeIf { it.isNotBlank() }
            ?: user?.fullName?.takeIf { it.isNotBlank() }
            ?: user?.email?.takeIf { it.isNotBlank() }
            ?: "User"
    }

    /**
     * Wires the sender's own channel-label resolver and relabels a call already
     * in progress, so a call opened from the sidebar reads the way the sidebar
     * does.
     */
    fun setLocalLabels(lookup: (String) -> LocalCallTarget?) {
        localLabel = lookup
        val channelId = _state.value.channelId ?: return
        val local = lookup(channelId) ?: return
        _state.update {
            // The relabel applies only if the call has not changed since the channel id was read.
            if (it.channelId != channelId) it else
                it.copy(channelLabel = local.title, isDirect = local.isDirect)
        }
    }

    fun minimize() = _state.update { it.copy(showCallScreen = false) }
    fun showCallScreen() = _state.update {
        if (it.channelId != null) it.copy(showCallScreen = true) else it
    }
    fun leave() {
        joinJob?.cancel()
        joinJob = null
        // Bumping the generation here makes an in-flight join see that it is stale, even if it has
        // already passed a cancellation point.
        joinGeneration++
        val s = _state.value
        // The room is detached before it disconnects, so its Disconnected event fails the room
        // identity check in onRoomEvent instead of re-entering leave.
        val room = this.room
        this.room = null
        // Only the last person leaving announces that the huddle ended.
        val announcesEnd = room?.isConnected == true &&
            isLastPersonInCall(room.participants())
        roomEventsJob?.cancel()
        roomEventsJob = null
        room?.disconnect()
        channelSubscription?.close()
        channelSubscription = null
        if (s.channelId != null && announcesEnd) {
            realtime.push("huddle.ended", buildJsonObject {
                put("channel_id", s.channelId)
                put("data", buildJsonObject { put("channel_id", s.channelId) })
            })
        }
        // The identity of the call just left is forgotten.
        localUserId = null
        localDeviceId = null
        conversation.reset()
        assistant.reset()
        stopCallService()
        // A fresh state is built, keeping only the notice, the roster, the ringing call and the
        // pending join, so nothing from the old call leaks into the next one.
        _state.update {
            HuddleState(
                callEndedNotice = it.callEndedNotice,
                activeHuddles = it.activeHuddles,
                incomingCall = it.incomingCall,
                pendingJoin = it.pendingJoin,
            )
        }
    }

    fun reset() {
        // Leaving first keeps the incoming ring and the notice, which the full state reset that
        // follows then clears.
        leave()
        ringTimeout?.cancel()
        rungSessions.clear()
        callerNames.clear()
        assistant.forgetAccount()
        workspaceId = null
        _state.value = HuddleState()
    }

    /**
     * Leaves after the room is lost and tells the user the call disconnected.
     */
    private fun handleRoomLost(lost: CallRoom) {
        // A loss reported by a room that has already been replaced is ignored.
        if (room !== lost) return
        val label = _state.value.channelLabel
        val direct = _state.value.isDirect
        // The label is captured before leave, because leave clears it from the state.
        leave()
        // The notice is set after leave, which would otherwise keep only the previous notice.
        _state.update { it.copy(callEndedNotice = CallLabels.disconnectNotice(label, direct)) }
    }

    fun dismissCallEnded() = _state.update { it.copy(callEndedNotice = null) }
    fun clearControlError() = _state.update { it.copy(controlError = null) }
    /** Surface a media-control failure without owning its copy. */
    fun reportControlError(message: String) = _state.update { it.copy(controlError = message) }
    fun clearConnectionError() = _state.update { it.copy(connectionError = null) }

    internal fun onRoomEvent(source: CallRoom, event: CallRoomEvent) {
        // Events from a room that is no longer current are ignored, so a late callback from a
        // torn-down room cannot change the state.
        if (room !== source) return
        when (event) {
            CallRoomEvent.Reconnecting ->
                _state.update { it.copy(isReconnecting = true) }
            CallRoomEvent.Reconnected -> {
                _state.update { it.copy(isReconnecting = false) }
                refresh(source)
            }
            is CallRoomEvent.Disconnected -> handleRoomLost(source)
            CallRoomEvent.ParticipantsChanged,
            // A new audio route (e.g. Bluetooth) refreshes the state too.
            CallRoomEvent.AudioRoutesChanged -> refresh(source)
            is CallRoomEvent.Data -> onData(event)
        }
    }

    internal fun refresh(source: CallRoom) {
        if (room !== source) return
        val participants = source.participants()
        _state.update {
            it.copy(
                participants = participants,
                micEnabled = source.micEnabled,
                cameraEnabled = source.cameraEnabled,
                screenSharing = source.screenShareEnabled,
                audioRoutes = source.audioRoutes,
                audioRoute = source.selectedAudioRoute,
            )
        }
    }

    private fun onData(event: CallRoomEvent.Data) {
        // Payloads over 64,000 bytes are ignored before any decoding, so an oversized room packet
        // costs no parse.
        if (event.payload.size > 64_000) return
        val json = runCatching {
            nzeroJson.parseToJsonElement(event.payload.decodeToString()) as? JsonObject
        }.getOrNull() ?: return
        when (json.str("type")) {
            // Only a notice from the same account, aimed at this user and
            // sent from another device, makes this device leave.
            "switch_device" -> {
                // No local identity means the room is not yet connected, so a handoff cannot yet
                // be matched and is dropped.
                val localUserId = localUserId ?: return
                // The sender must be the same user as this device; the identity is compared by the
                // part before ':' in `user:device`, so a notice from another account is ignored.
                if (event.senderIdentity?.substringBefore(':') != localUserId) return
                val target = json.str("targetUserId") ?: return
                val sourceDevice = json.str("sourceDeviceId") ?: return
                // A notice sent from this very device is ignored, so only a switch to another
                // device makes this one leave.
                if (target == localUserId && sourceDevice != localDeviceId) {
                    leave()
                }
            }
            "huddle_chat", "huddle_reaction" -> {
                val senderId = event.senderIdentity ?: return
                val packet = runCatching {
                    nzeroJson.decodeFromJsonElement(HuddleRoomPacket.serializer(), json)
                }.getOrNull() ?: return
                conversation.receive(
                    packet = packet,
                    senderId = senderId.substringBefore(':'),
                    senderName = event.senderName ?: "Participant",
                )
            }
        }
    }

    suspend fun setMicrophone(enabled: Boolean) {
        val room = this.room ?: return
        // While a toggle is in flight, further taps are dropped rather than queued.
        if (_state.value.micBusy) return
        _state.update { it.copy(micBusy = true) }
        try {
            room.setMicrophone(enabled)
            _state.update { it.copy(controlError = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(controlError =
                    if (enabled) "Couldn't turn on your microphone. Check the app's microphone permission."
                    else "Couldn't mute your microphone.")
            }
        } finally {
            _state.update { it.copy(micBusy = false) }
            refresh(room)
        }
    }

    fun toggleMicrophone() { val next = !_state.value.micEnabled; scope.launch { setMicrophone(next) } }
    fun setMicrophoneAsync(enabled: Boolean) { scope.launch { setMicrophone(enabled) } }
    fun setCameraAsync(enabled: Boolean) { scope.launch { setCamera(enabled) } }
    fun switchCameraAsync() { scope.launch { switchCamera() } }
    fun setScreenShareAsync(enabled: Boolean, permissionData: Intent? = null) {
        scope.launch { setScreenShare(enabled, permissionData) }
    }
    fun sendReactionAsync(emoji: String) { scope.launch { sendReaction(emoji) } }

    suspend fun setCamera(enabled: Boolean) {
        val room = this.room ?: return
        if (_state.value.cameraBusy) return
        _state.update { it.copy(cameraBusy = true) }
        try {
            room.setCamera(enabled)
            _state.update { it.copy(controlError = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(controlError =
                    if (enabled) "Couldn't turn on your camera. Check the app's camera permission."
                    else "Couldn't turn off your camera.")
            }
        } finally {
            _state.update { it.copy(cameraBusy = false) }
            refresh(room)
        }
    }

    suspend fun switchCamera() {
        val room = this.room ?: return
        // Flipping the camera needs the camera to be on.
        if (_state.value.flipBusy || !_state.value.cameraEnabled) return
        _state.update { it.copy(flipBusy = true) }
        try {
            room.switchCamera()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(controlError = "Couldn't switch cameras.") }
        } finally {
            _state.update { it.copy(flipBusy = false) }
        }
    }

    suspend fun setScreenShare(enabled: Boolean, permissionData: Intent? = null) {
        val room = this.room ?: return
        if (_state.value.screenBusy) return
        _state.update { it.copy(screenBusy = true) }
        try {
            room.setScreenShare(enabled, permissionData)
            _state.update { it.copy(controlError = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(controlError =
                    if (enabled) "Couldn't start screen sharing."
                    else "Couldn't stop screen sharing.")
            }
        } finally {
            _state.update { it.copy(screenBusy = false) }
            refresh(room)
        }
    }

    fun selectAudioRoute(route: AudioRoute) {
        val room = this.room ?: return
        room.selectAudioRoute(route)
        refresh(room)
    }

    suspend fun sendReaction(emoji: String) {
        val room = this.room ?: return
        if (!room.isConnected) return
        val local = _state.value.participants.firstOrNull { it.isLocal }
        // Every packet carries the sender's name.
        val packet = HuddleRoomPacket(
            type = "huddle_reaction",
            senderId = localUserId ?: "",
            senderName = local?.name ?: displayName(),
            emoji = emoji,
            timestamp = now().toDouble(),
        )
        try {
            val bytes = PacketJson.encodeToString(HuddleRoomPacket.serializer(), packet).encodeToByteArray()
            room.publishData(bytes)
            // The local echo is skipped if the call changed during publish, so a reaction never
            // shows in the conversation of a different call.
            if (this.room === room) conversation.receive(packet, packet.senderId, "You")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (this.room === room) _state.update { state ->
                state.copy(controlError = "Couldn't send reaction. Try again.")
            }
        }
    }

    suspend fun sendChat(text: String): Boolean {
        // Capture the room so a send never publishes to a replacement room.
        val room = this.room ?: return false
        return conversation.send(text) { packet ->
            if (this.room !== room || !room.isConnected) throw IllegalStateException("call ended")
            val bytes = PacketJson.encodeToString(HuddleRoomPacket.serializer(), packet).encodeToByteArray()
            room.publishData(bytes)
        }
    }

    // Without a room, this does nothing and returns Unit.
    fun initRenderer(view: Any) = room?.initRenderer(view) ?: Unit
    fun debugInfo(): List<Pair<String, String>> {
        val s = _state.value
        val r = room
        val state = when {
            s.isReconnecting -> "Reconnecting"
            s.isConnected -> "Connected"
            s.isConnecting -> "Connecting"
            else -> "Disconnected"
        }
        val rows = listOf(
            "State" to state,
            "Room" to (r?.roomName ?: s.roomName ?: "—"),
            "Session" to (s.sessionId ?: "—"),
            "Muted" to if (s.micEnabled) "No" else "Yes",
            "Video" to if (s.cameraEnabled) "On" else "Off",
            "Screen" to if (s.screenSharing) "Sharing" else "Off",
            "Audio" to (s.audioRoute?.name ?: "—"),
            "Participants" to s.participants.size.toString(),
            "Local ID" to (r?.localIdentity ?: "—"),
        )
        return rows + s.participants.filterNot { it.isLocal }.map { p ->
            val tags = listOfNotNull(
                if (p.micEnabled) "mic" else "muted",
                "camera".takeIf { p.hasCamera },
                "screen".takeIf { p.hasScreen },
                "agent".takeIf { p.isAgent },
            ).joinToString(", ")
            "  ${p.name}" to tags
        }
    }

    /**
     * Adopts a workspace for the active-huddle list, clearing the list when
     * the workspace changes.
     */
    fun setWorkspace(workspaceId: String) {
        // Switching to a new workspace clears the roster so that rows from another workspace do
        // not linger.
        if (this.workspaceId != workspaceId) {
            _state.update { it.copy(activeHuddles = emptyMap()) }
        }
        this.workspaceId = workspaceId
    }

    internal fun handleSocketEvent(event: SocketEvent) {
        when (event.type) {
            "huddle.started" -> handleHuddleStarted(event)
            "huddle.ended" -> {
                val channelId = event.data.str("channel_id") ?: event.channelId ?: return
                _state.update {
                    it.copy(
                        activeHuddles = it.activeHuddles - channelId,
                        // The call was withdrawn while it rang.
                        incomingCall = it.incomingCall?.takeIf { call -> call.channelId != channelId },
                    )
                }
            }
            "workspace.resync" -> workspaceId?.let { workspace ->
                    scope.launch { fetchActiveHuddles(workspace) }
            }
            "message.new", "huddle.ai.response", "message.update" -> {
                // Assistant events matter only while a call is open.
                if (_state.value.channelId != null) assistant.handleEvent(event)
            }
            // Connectors are refetched only while a call session is active.
            "huddle.connector.attached", "huddle.connector.detached" ->
                if (_state.value.sessionId != null) scope.launch { assistant.fetchConnectors() }
        }
    }

    private fun handleHuddleStarted(event: SocketEvent) {
        val data = event.data
        val channelId = data.str("channel_id") ?: return
        val sessionId = data.str("room_name") ?: return
        // An existing row keeps its caller and start time.
        val existing = _state.value.activeHuddles[channelId]
        val local = localLabel(channelId)
        val channelLabel = local?.where
            ?: CallLabels.fromServer(
                data.str("channel_label"),
                data.str("channel_type"),
                data.bool("is_group"),
            )
        val calledBy = existing?.callerName ?: callerLabel(data.str("caller_name") ?: data.str("display_name"))
        val withVideo = data.bool("with_video") ?: false
        val startedAt = existing?.startedAtMillis ?: now()
        val isDirect = local?.isDirect ?: CallLabels.isDirectType(data.str("channel_type"))
        // The caller's profile is looked up later, in verifyRing.
        val info = ActiveHuddleInfo(
            channelId = channelId,
            roomName = sessionId,
            callerName = calledBy,
            channelLabel = channelLabel,
            withVideo = withVideo,
            startedAtMillis = startedAt,
            workspaceId = existing?.workspaceId,
            isDirect = isDirect,
        )
        _state.update {
            it.copy(activeHuddles = it.activeHuddles + (channelId to info))
        }
        // Ring a call only when it arrives down the user's own topic.
        if (event.fromUserTopic &&
            shouldRing(channelId, sessionId, data.str("session_id"), data.str("user_id") ?: event.userId)
        ) scope.launch {
            // A ring is verified server-side before it may present.
            val ring = verifyRing(info, data.str("user_id") ?: event.userId) ?: return@launch
            // State is read again after the network round trip, because a join or another call may
            // have begun while verifyRing was running, and the started huddle may have ended
            // meanwhile.
            val s = _state.value
            if (s.isConnected || s.isConnecting || s.channelId == channelId ||
                channelId !in s.activeHuddles
            ) return@launch
            // The verified row replaces the provisional one, so the roster shows the refined
            // caller name and labels too.
            _state.update {
                it.copy(activeHuddles = it.activeHuddles + (channelId to ring))
            }
            presentIncomingCall(ring)
        }
    }

    /**
     * Confirms a started huddle against the server before it may ring.
     *
     * Returns null when the channel is forbidden or missing (403/404).
     * Otherwise returns the call, with the caller name and labels refined
     * from the server when the channel could be read.
     */
    private suspend fun verifyRing(info: ActiveHuddleInfo, callerId: String?): ActiveHuddleInfo? {
        val channel = try {
            api.request("GET", "/channels/${info.channelId}/", Channel.serializer())
        } catch (e: ApiException.Http) {
            // Forbidden or missing channels drop the ring entirely; any other failure still rings,
            // marked unverified.
            if (e.status == 403 || e.status == 404) return null
            // A transient failure must not silently drop a call worth ringing.
            null
        } catch (e: ApiException) {
            null
        }
        val name = callerId?.let { userName(it) }
        // The caller's name is looked up even when the channel read fails, but only a successful
        // channel read can mark the ring as verified.
        if (channel == null) return info.copy(verified = false)
        val isDirect = channel.type == "dm" || channel.type == "group_dm"
        val channelLabel = if (isDirect) {
            val local = localLabel(channel.id)?.takeIf { it.isDirect }
            val isGroup = channel.type == "group_dm" || channel.isGroup == true ||
                local?.isGroup == true ||
                info.channelLabel == "Group message" ||
                (channel.memberCount ?: 0) > 2
            CallLabels.forDm(isGroup)
        } else CallLabels.forChannel(channel.name)
        return info.copy(
            callerName = name ?: info.callerName,
            channelLabel = channelLabel,
            workspaceId = channel.workspace,
            verified = name != null,
            isDirect = isDirect,
        )
    }

    /**
     * Whether this started huddle earns a ring on this device: never while a
     * call is live or joining, never for a call this user started, and once
     * per session. A call without a session may ring again after five minutes.
     */
    internal fun shouldRing(channelId: String, roomName: String, sessionId: String?, callerId: String?): Boolean {
        val s = _state.value
        if (s.isConnected || s.isConnecting || s.channelId == channelId) return false
        // A call this user started never rings on any of their devices; an unknown caller id does
        // not block the ring.
        if (callerId != null && callerId == currentUser()?.id) return false
        val now = now()
        // Entries older than two hours (7,200,000 ms) are dropped before the lookup, so a session
        // id that comes back after that long rings again and the map cannot grow without bound.
        rungSessions.entries.removeAll { now - it.value >= 2 * 60 * 60 * 1_000L }
        // A session id outranks the room name as the key, because a room can host many sessions
        // over time.
        val key = sessionId?.let { "session:$it" } ?: "room:$roomName"
        val previous = rungSessions[key]
        // A ring with a session id rings once per session for as long as it is remembered; a ring
        // with only a room name may ring again once five minutes have passed since the last one.
        // For example, a room-keyed ring at t=0 blocks a second ring at t=4 min and allows one at
        // t=5 min.
        if (previous != null && (sessionId != null || now - previous < 5 * 60 * 1_000L)) return false
        // The ring time is recorded before verification runs, so a duplicate huddle.started that
        // arrives while verifyRing is still in flight does not ring twice.
        rungSessions[key] = now
        return true
    }

    private fun presentIncomingCall(info: ActiveHuddleInfo) {
        _state.update { it.copy(incomingCall = info) }
        ringTimeout?.cancel()
        ringTimeout = scope.launch {
            // The timeout clears the call only if the ring presented is still this one, so a newer
            // ring is not cleared by an older timer.
            delay(RING_TIMEOUT_MS)
            _state.update { state ->
                state.takeIf { it.incomingCall == info }?.copy(incomingCall = null) ?: state
            }
        }
    }

    /** A display name for `id`, memoized; null when the profile cannot be read. */
    private suspend fun userName(id: String): String? {
        // Only names that resolved are memoized; failed lookups are retried next time.
        callerNames[id]?.let { return it }
        val user = try {
            api.request("GET", "/users/$id/", User.serializer())
        } catch (e: ApiException) {
            return null
        }
        // The display name is preferred, and the full name is used when the display name sanitizes
        // to empty; if both are empty, the result is null.
        val name = sanitizeDisplayLabel(user.displayName)
            .ifEmpty { sanitizeDisplayLabel(user.fullName) }
            .takeIf { it.isNotEmpty() } ?: return null
        callerNames[id] = name
        return name
    }

    /**
     * Presents the ring for a call reached from a notification, or shows the
     * call screen when that call is already open. A call the server no longer
     * lists shows an ended notice instead; an unresolvable starter reads
     * "Someone".
     */
    suspend fun promptFromNotification(channelId: String, target: LocalCallTarget, workspaceId: String?) {
        val opened = _state.value
        // This exact call is already open: maximize it rather than ringing again.
        if (opened.channelId == channelId) {
            showCallScreen()
            return
        }
        // A different live or connecting call blocks the ring; the check is repeated after the
        // network calls.
        if (opened.isConnected || opened.isConnecting) return
        val calls = try {
            api.request<List<ActiveHuddleResponse>>(
                "GET",
                "/realtime/workspaces/$workspaceId/active-huddles",
                ACTIVE_LIST,
            )
        } catch (e: ApiException) {
            null
        }
        val live = calls?.firstOrNull { it.channelId == channelId }
        // A failed list read does not mean the call ended; only a successful read without the
        // channel does.
        if (calls != null && live == null) {
            _state.update { it.copy(callEndedNotice = "That call has already ended.") }
            return
        }
        val starter = live?.startedBy?.let { userName(it) }
        // A plain DM title that is not a generic DM label names the other person and serves as the
        // caller name.
        val caller = starter ?: if (target.isDirect && !target.isGroup && !CallLabels.isDmLabel(target.title)) target.title else "Someone"
        if (_state.value.let { it.isConnected || it.isConnecting }) return
        presentIncomingCall(
            ActiveHuddleInfo(
                channelId = channelId,
                roomName = huddleRoomName(channelId),
                callerName = caller,
                channelLabel = target.where,
                withVideo = live?.withVideo ?: false,
                startedAtMillis = live?.startedAt?.let { (it * 1_000).toLong() } ?: now(),
                workspaceId = workspaceId,
                verified = calls != null,
                isDirect = target.isDirect,
            )
        )
    }

    fun dismissIncomingCall() {
        ringTimeout?.cancel()
        _state.update { it.copy(incomingCall = null) }
    }

    /**
     * One read of the workspace's live calls, merged into the active-huddle
     * list so a call that started while this client was away paints at once.
     */
    suspend fun fetchActiveHuddles(workspaceId: String) {
        setWorkspace(workspaceId)
        val calls = try {
            api.request<List<ActiveHuddleResponse>>(
                "GET",
                "/realtime/workspaces/$workspaceId/active-huddles",
                ACTIVE_LIST,
            )
        } catch (e: ApiException) {
            return
        }
        // The workspace may have changed during the request, and a stale list would then pollute
        // the new workspace's roster.
        if (this.workspaceId != workspaceId) return
        _state.update { state ->
            val merged = state.activeHuddles.toMutableMap()
            for (call in calls) {
                val id = call.channelId ?: continue
                // The current call gets no row.
                if (id == state.channelId) continue
                val existing = merged[id]
                if (existing != null) {
                    // A known row only gains a missing workspace.
                    merged[id] = existing.copy(workspaceId = existing.workspaceId ?: workspaceId)
                } else merged[id] = ActiveHuddleInfo(
                    channelId = id,
                    roomName = call.roomName ?: huddleRoomName(id),
                    callerName = callerLabel(call.callerName),
                    channelLabel = localLabel(id)?.where
                        ?: CallLabels.fromServer(call.channelLabel, call.channelType, call.isGroup),
                    withVideo = call.withVideo ?: false,
                    startedAtMillis = call.startedAt?.let { (it * 1_000).toLong() } ?: now(),
                    workspaceId = workspaceId,
                    isDirect = localLabel(id)?.isDirect ?: CallLabels.isDirectType(call.channelType),
                )
            }
            state.copy(activeHuddles = merged)
        }
    }

    /** A starter's sanitized name for the roster, or "Someone" when empty. */
    private fun callerLabel(raw: String?): String =
        sanitizeDisplayLabel(raw).ifEmpty { "Someone" }

    internal class UntrustedServerException : Exception("untrusted media server")

}
