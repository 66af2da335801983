package com.fenraro.app.core.realtime

import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.feature.chat.ChatSocket
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Cliente Phoenix Channels no protocolo **V2** (JSON-array):
 * `[join_ref, ref, topic, event, payload]` ([vsn=2.0.0]).
 *
 * Responsável pela conexão, do channel lobby (`"chat:lobby"`) e do user channel:
 * join + heartbeat + reconexão com backoff + refresh de sessão.
 *
 * É UMA conexão multiplexada — heartbeat e reconexão são feitos AQUI UMA vez
 * para todos os tópicos assinados. As assinaturas só mandam eventos no lobby
 * por esta mesma conexão.
 *
 * Transporte agnóstico ([SocketTransport]/[SocketTransportFactory]) e
 * relógio injetável ([nowMillis]) para o throttle do refresh.
 *
 * Heartbeat sempre no tópico especial `"phoenix"`, APENAS
 * `heartbeat`/`phx_reply`.
 */
class PhoenixSocket(
    private val transportFactory: SocketTransportFactory,
    private val accessToken: () -> String?,
    private val socketBaseUrl: () -> String,
    private val currentUserId: () -> String?,
    private val scope: CoroutineScope,
    private val refreshSession: suspend () -> Unit = NoOpSessionRefresh(),
    private val heartbeatIntervalMs: Long = 30_000,
    private val maxReconnectDelayMs: Long = 30_000,
    private val nowMillis: () -> Long = SocketWallClock,
) : ChatSocket, RealtimeHub, SessionSocket {

    companion object {
        const val LOBBY = "chat:lobby"
        const val RESYNC = "workspace.resync"
        private const val MAX_USER_NOTIF_RETRIES = 3
        private const val REFRESH_COOLDOWN_MS = 30_000L
    }

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** Buffer extra de 256 eventos. */
    private val _events = MutableSharedFlow<SocketEvent>(extraBufferCapacity = 256)
    override val events: SharedFlow<SocketEvent> = _events.asSharedFlow()

    private var transport: SocketTransport? = null
    private var shouldReconnect = false
    private var reconnectDelayMs = 1_000L

    // Throttle do refresh de sessão SEPARADO do backoff: o refresh roda no
    // 1º backoff e no máximo 1×/REFRESH_COOLDOWN_MS depois.
    private var lastRefreshAttempt = Long.MIN_VALUE / 2

    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null

    /** Guarda de geração: callbacks de transportes obsoletos são ignorados. */
    internal var generation = 0
    private var refCounter = 0
    private var pendingHeartbeatRef: String? = null

    // — Estado do channel do lobby (`"chat:lobby"`) —
    private var lobbyJoinRef: String? = null
    private var joinedLobby = false
    // Fila do que a UI empurrou ANTES do lobby confirmar o join.
    private val pendingPushes = ArrayList<Pair<String, JsonObject>>()

    // — user channel (`"user_notifications:<userId>"`) —
    private var userTopic: String? = null
    private var userJoinRef: String? = null

    // Quantas vezes seguidas o join do user channel falhou.
    private var userNotifRetries = 0

    /** Refcount de tópicos assinados pela app (por [LobbyTopic]). */
    private val topics = LinkedHashMap<LobbyTopic, Int>()

    /** Channels de chat assinados via `subscribe(channelId)`. */
    private val chatChannels = HashSet<String>()

    fun isConnected(): Boolean = _state.value == ConnectionState.CONNECTED

    override fun connect() {
        scope.launch { open(resetBackoff = true) }
    }

    /** Reabre a conexão se não estiver conectada nem conectando, cancelando
     *  a reconexão pendente e zerando o backoff. */
    override fun reconnectIfNeeded() {
        scope.launch {
            if (!isConnected() && _state.value != ConnectionState.CONNECTING) {
                reconnectJob?.cancel()
                open(resetBackoff = true)
            }
        }
    }

    override fun disconnect() {
        scope.launch { disconnectNow() }
    }

    @Synchronized
    private fun disconnectNow() {
        shouldReconnect = false
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        val lobby = lobbyJoinRef
        if (lobby != null) {
            // Leave frames go out while the transport still exists; after transport is nulled,
            // push silently sends nothing.
            push(joinRef = lobby, topic = LOBBY, event = "phx_leave", payload = JsonObject(emptyMap()))
        }
        val ut = userTopic
        if (ut != null) {
            push(joinRef = userJoinRef, topic = ut, event = "phx_leave", payload = JsonObject(emptyMap()))
        }
        // The generation is bumped before close so this transport's onClosed is stale; with
        // shouldReconnect already false, no reconnect is scheduled either way.
        generation++
        transport?.close()
        transport = null
        resetChannelState()
        topics.clear()
        chatChannels.clear()
        _state.value = ConnectionState.DISCONNECTED
    }

    /**
     * Unlike disconnect, pause keeps topics and chatChannels so the next open resubscribes them
     * after the lobby join.
     */
    override fun pause() {
        scope.launch {
            synchronized(this@PhoenixSocket) {
                shouldReconnect = false
                reconnectJob?.cancel()
                heartbeatJob?.cancel()
                generation++
                transport?.close()
                transport = null
                resetChannelState()
                _state.value = ConnectionState.DISCONNECTED
            }
        }
    }

    /** Assina o tópico do channel na MESMA conexão. */
    override fun subscribe(channelId: String) {
        scope.launch {
            // The set makes repeated subscribe calls for one channelId count once, and unsubscribe
            // releases only if it was added.
            if (chatChannels.add(channelId)) acquire(LobbyTopic.channel(channelId))
        }
    }

    override fun unsubscribe(channelId: String) {
        scope.launch {
            if (chatChannels.remove(channelId)) release(LobbyTopic.channel(channelId))
        }
    }

    override fun subscribe(topic: LobbyTopic): Subscription {
        scope.launch { acquire(topic) }
        val released = AtomicReference<Boolean?>(false)
        return Subscription {
            scope.launch(block = ReleaseTopicOnce(released, this, topic))
        }
    }

    override fun push(event: String, payload: JsonObject) {
        scope.launch { pushLobby(event, payload) }
    }

    /** Tópicos atualmente assinados. */
    internal fun activeTopics(): Set<LobbyTopic> = topics.keys.toSet()

    /** Incrementa a contagem; na primeira referência, envia o evento de assinatura no lobby. */
    @Synchronized
    private fun acquire(topic: LobbyTopic) {
        val n = topics[topic] ?: 0
        topics[topic] = n + 1
        // Before the lobby join is confirmed nothing is sent, since the join-ok handler replays
        // all active topics.
        if (n == 0 && joinedLobby) {
            push(joinRef = lobbyJoinRef, topic = LOBBY, event = topic.subscribeEvent, payload = topic.payload)
        }
    }

    /** Decrementa a contagem; na última referência, envia o evento de cancelamento no lobby. */
    @Synchronized
    internal fun release(topic: LobbyTopic) {
        // Releasing a topic that is not held is a no-op, so extra releases cannot drive the count
        // negative.
        val n = topics[topic] ?: return
        if (n > 1) { topics[topic] = n - 1; return }
        topics.remove(topic)
        if (joinedLobby) {
            push(joinRef = lobbyJoinRef, topic = LOBBY, event = topic.unsubscribeEvent, payload = topic.payload)
        }
    }

    override fun sendTyping(channelId: String) {
        scope.launch { pushLobby("typing", channelPayload(channelId)) }
    }

    override fun sendStopTyping(channelId: String) {
        scope.launch {
            pushLobby("stop_typing", channelPayload(channelId))
        }
    }

    @Synchronized
    private fun open(resetBackoff: Boolean) {
        val token = accessToken()
        if (token == null) {
            // Sem token: não conecta nem tenta reconectar.
            shouldReconnect = false
            reconnectJob?.cancel()
            _state.value = ConnectionState.DISCONNECTED
            return
        }
        if (resetBackoff) reconnectDelayMs = 1_000L
        shouldReconnect = true
        _state.value = ConnectionState.CONNECTING
        // Every open gets a new generation, and each listener callback passes the captured value
        // along, so callbacks from a transport that was replaced or closed can be told apart from
        // the current one.
        val myGeneration = ++generation
        // The previous transport is closed only after the generation was bumped, so its late
        // onClosed belongs to an old generation.
        transport?.close()
        val url = socketBaseUrl().trimEnd('/') +
            "/websocket?token=${URLEncoder.encode(token, "UTF-8")}&vsn=2.0.0"
        val listener = object : SocketListener {
            override fun onOpen() {
                scope.launch(block = ForwardCurrentOpen(myGeneration, this@PhoenixSocket))
            }
            override fun onMessage(text: String) {
                // Handled on the transport's reader thread before it reads the next frame, so events
                // keep their arrival order (a dispatched launch per frame could reorder them); the
                // socket's monitor keeps it apart from the commands running on the scope.
                scope.launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = ForwardCurrentMessage(myGeneration, this@PhoenixSocket, text)
                )
            }
            override fun onClosed(error: Throwable?) {
                scope.launch(block = ForwardCurrentClose(myGeneration, this@PhoenixSocket))
            }
        }
        // URL inválida (IllegalArgumentException): tratada como URL ausente —
        // sem loop de reconexão que nunca abre.
        transport = try {
            transportFactory.open(url, listener)
        } catch (e: IllegalArgumentException) {
            // A malformed URL stops reconnection; retrying would never produce a working
            // transport.
            shouldReconnect = false; _state.value = ConnectionState.DISCONNECTED; null
        }
    }

    @Synchronized
    internal fun handleOpen() {
        _state.value = ConnectionState.CONNECTED
        reconnectDelayMs = 1_000L
        // Refs restart at 1 on each connection; join and heartbeat refs from a previous connection
        // are never matched again.
        refCounter = 0
        // Clearing channel state also drops pushes queued while disconnected; only topics in the
        // refcount map survive a reconnect.
        resetChannelState()
        // Topic subscriptions are not sent here; the lobby "ok" reply replays every key in topics.
        joinLobby() // replay dos tópicos vem no "join ok"
        joinUserNotifications()
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(heartbeatIntervalMs)
                sendHeartbeat()
            }
        }
    }

    @Synchronized
    internal fun handleClosed() {
        heartbeatJob?.cancel()
        transport = null
        resetChannelState()
        if (!shouldReconnect) {
            _state.value = ConnectionState.DISCONNECTED
            return
        }
        _state.value = ConnectionState.RECONNECTING
        reconnectJob?.cancel()
        // Espera o backoff exponencial, renova a sessão (com throttle) e reabre.
        reconnectJob = scope.launch {
            delay(reconnectDelayMs)
            // The delay doubles after each wait up to the cap: with the defaults 1 s, 2 s, 4 s, 8
            // s, 16 s, then 30 s onward.
            reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(maxReconnectDelayMs)
            val now = nowMillis()
            // lastRefreshAttempt starts at Long.MIN_VALUE / 2, so the first difference is huge but
            // cannot overflow, and the first backoff always refreshes. After that a refresh runs
            // at most once per 30 s even when backoff delays are shorter.
            if (now - lastRefreshAttempt >= REFRESH_COOLDOWN_MS) {
                lastRefreshAttempt = now
                // A failing refresh is swallowed; the reopen below still happens.
                runCatching { refreshSession() }
            }
            // Checked again because pause, disconnect or a missing token may have run during the
            // delay.
            if (shouldReconnect) open(resetBackoff = false)
        }
    }

    private fun resetChannelState() {
        lobbyJoinRef = null; joinedLobby = false
        userJoinRef = null; userNotifRetries = 0
        pendingHeartbeatRef = null
        pendingPushes.clear()
    }

    @Synchronized
    internal fun handleMessage(text: String) {
        // Text that is not valid JSON or not an array is dropped without error.
        val frame = try { nzeroJson.parseToJsonElement(text) as? JsonArray } catch (_: Throwable) { null }
            ?: return
        // Frames with fewer than five elements do not fit the V2 layout and are ignored.
        if (frame.size < 5) return
        val ref = (frame[1] as? JsonPrimitive)?.contentOrNull
        val topic = (frame[2] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val event = (frame[3] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val data = frame[4] as? JsonObject ?: JsonObject(emptyMap())

        when {
            // Resposta do heartbeat: libera a ref pendente.
            topic == "phoenix" && event == "phx_reply" -> {
                // Only the reply to the latest heartbeat clears the pending ref; replies to older
                // refs are ignored.
                if (ref == pendingHeartbeatRef) pendingHeartbeatRef = null
            }

            // — Join do lobby respondido —
            event == "phx_reply" && topic == LOBBY -> {
                // Replies to ordinary lobby pushes carry their own ref and are not join replies.
                if (ref != lobbyJoinRef) return
                if (data.str("status") == "ok") {
                    joinedLobby = true
                    // Re-assina os tópicos ativos.
                    for (t in topics.keys) {
                        push(joinRef = lobbyJoinRef, topic = LOBBY, event = t.subscribeEvent, payload = t.payload)
                    }
                    // Descarrega o que a UI empurrou antes do join confirmar.
                    val queued = pendingPushes.toList()
                    // The queue is copied and cleared before sending so the drain works on a fixed
                    // snapshot.
                    pendingPushes.clear()
                    for ((e, p) in queued) push(lobbyJoinRef, LOBBY, e, p)
                } else {
                    lobbyJoinRef = null; joinedLobby = false
                    // Join falho não é terminal: nova tentativa após 2s no
                    // mesmo transport.
                    scope.launch {
                        delay(2_000)
                        // Retries only if a transport still exists and no other join was started
                        // in the meantime.
                        synchronized(this@PhoenixSocket) { if (transport != null && lobbyJoinRef == null) joinLobby() }
                    }
                }
            }

            // — Join do user channel —
            event == "phx_reply" && topic == userTopic -> {
                if (data.str("status") == "ok") {
                    userNotifRetries = 0
                    // Emite workspace.resync a cada join confirmado.
                    _events.tryEmit(SocketEvent(RESYNC, JsonObject(emptyMap())))
                } else {
                    userJoinRef = null
                    // Limita as novas tentativas de join do user channel.
                    if (++userNotifRetries < MAX_USER_NOTIF_RETRIES) {
                        scope.launch { delay(2_000); synchronized(this@PhoenixSocket) { if (transport != null) joinUserNotifications() } }
                    }
                }
            }

            // — Servidor derrubou o lobby: refaz o join —
            event == "phx_error" && topic == LOBBY -> {
                lobbyJoinRef = null; joinedLobby = false
                // Rejoin happens at once on the same transport, with no delay.
                joinLobby()
            }
            // phx_close is swallowed and never relayed to events.
            event == "phx_close" -> Unit
            // — Evento RELAYADO — só de lobby / user channel conhecidos —
            topic == LOBBY || topic == userTopic ->
                _events.tryEmit(SocketEvent(event, data, topic == userTopic))
            // demais ignorados
        }
    }

    // ── Envio ──

    private fun joinLobby() {
        val ref = nextRef()
        lobbyJoinRef = ref
        push(joinRef = ref, topic = LOBBY, event = "phx_join", payload = JsonObject(emptyMap()), ref = ref)
    }

    private fun joinUserNotifications() {
        // Without a user id the user channel is skipped and userTopic keeps its previous value.
        val uid = currentUserId() ?: return
        val t = "user_notifications:$uid"
        userTopic = t
        val ref = nextRef()
        userJoinRef = ref
        push(joinRef = ref, topic = t, event = "phx_join", payload = JsonObject(emptyMap()), ref = ref)
    }

    @Synchronized
    private fun sendHeartbeat() {
        // Heartbeat anterior ainda sem resposta: considera a conexão morta e
        // fecha o transport.
        if (pendingHeartbeatRef != null) {
            pendingHeartbeatRef = null
            transport?.close()
            return
        }
        val ref = nextRef()
        pendingHeartbeatRef = ref
        push(joinRef = null, topic = "phoenix", event = "heartbeat",
            payload = JsonObject(emptyMap()), ref = ref)
    }

    /** Envia no lobby ou enfileira até o join confirmar. */
    @Synchronized
    private fun pushLobby(event: String, payload: JsonObject) {
        // Sends only when a join ref exists and the join was acknowledged; otherwise the frame
        // waits for the join-ok drain.
        val ref = lobbyJoinRef
        if (ref != null && joinedLobby) push(joinRef = ref, topic = LOBBY, event = event, payload = payload)
        else pendingPushes.add(event to payload)
    }

    private fun push(joinRef: String?, topic: String, event: String, payload: JsonObject, ref: String = nextRef()) {
        val frame = buildJsonArray {
            // A null joinRef is encoded as JSON null, as the heartbeat frame requires.
            add(JsonPrimitive(joinRef))
            add(JsonPrimitive(ref))
            add(JsonPrimitive(topic))
            add(JsonPrimitive(event))
            add(payload)
        }
        transport?.send(frame.toString())
    }

    private fun nextRef(): String = (++refCounter).toString()

    private fun channelPayload(channelId: String): JsonObject =
        buildJsonObject { put("channel_id", channelId) }
}
