/*
 * Checks, under Robolectric, that a ProxyManager whose peer core is wired to a local MockWebServer
 * orchestrator sends its connection request over the WebSocket and closes the socket on close().
 */
package network.rilla.peer

import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProxyManagerTest {

    /**
     * ProxyManager names an orchestrator that can't be had here, so its peer core is swapped for
     * one whose channel leads to an orchestrator on 127.0.0.1.
     */
    @Test
    fun connectToStreamReachesTheOrchestratorAndCloseEndsTheSocket() = runBlocking {
        val received = LinkedBlockingQueue<String>()
        val orchestrator = MockWebServer()
        // The orchestrator side records each text message it gets and, once the client starts
        // closing, the close code.
        orchestrator.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                received += text
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                received += "closed $code"
                // Answering the close finishes the WebSocket closing handshake from this side.
                webSocket.close(code, null)
            }
        }))
        // Loopback with a free port; the channel's URL below uses whatever port it got.
        orchestrator.start(InetAddress.getByName("127.0.0.1"), 0)
        val context = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(Dispatchers.IO)
        val peerCore = PeerCore(
            PeerCoreConfig(
                streamId = "content-1",
                sessionId = "session-1",
                orchestratorChannel = OrchestratorChannel("ws://127.0.0.1:${orchestrator.port}", "session-1", scope),
                originConnection = OriginConnection(),
                producerConnections = ProducerConnections(context, scope),
                consumerConnections = ConsumerConnections(context, scope),
            )
        )
        val manager = ProxyManager(context, sessionId = "session-1", streamId = "content-1")
        // The private field must keep the name peerCore, or this lookup fails with
        // NoSuchFieldException.
        ProxyManager::class.java.getDeclaredField("peerCore").apply { isAccessible = true }.set(manager, peerCore)
        manager.setSourceType("http://127.0.0.1/video.mp4")
        // Core.start opens the orchestrator channel; until then its socket is null and a sent
        // message is dropped, so this must come before connectToStream.
        peerCore.start()
        manager.startProxyServer()

        manager.connectToStream()
        val message = received.poll(5, SECONDS)!!
        // Core sends the event's data class toString, so the check looks for the stream id and for
        // name=value pairs giving a capacity of 5 and a region value of default.
        assertTrue(message, listOf("content-1", "capacity=5", "value=default").all { it in message })
        // The first recorded request is the WebSocket upgrade, which must carry the session id
        // header.
        assertEquals("session-1", orchestrator.takeRequest().getHeader("X-Session-Id"))
        // Tracing is on: the core logs the events that it handles.
        assertTrue(ShadowLog.getLogsForTag("peer_core").any { "ConnectionRequested" in it.msg })

        manager.close()
        // 1000 is the code that OrchestratorChannel.close sends, so this shows the socket was
        // closed through the channel.
        assertEquals("closed 1000", received.poll(5, SECONDS))
        orchestrator.shutdown()
    }
}
