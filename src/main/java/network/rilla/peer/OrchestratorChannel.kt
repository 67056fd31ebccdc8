package network.rilla.peer

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import uniffi.peer_core.OrchestratorCallback

/**
 * The WebSocket to the orchestrator, opened with the session id. OkHttp queues a message sent
 * before the socket is open and sends it once it is.
 */
class OrchestratorChannel(
    private val orchestratorUrl: String,
    private val sessionId: String,
    coroutineScope: CoroutineScope,
) : OrchestratorCallback {

    private var webSocket: WebSocket? = null

    override fun open() {
        val request = Request.Builder().url(orchestratorUrl).header("X-Session-Id", sessionId).build()
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {})
    }

    override fun send(message: String) {
        webSocket?.send(message)
    }

    override fun close() {
        webSocket?.close(1000, null)
    }
}
