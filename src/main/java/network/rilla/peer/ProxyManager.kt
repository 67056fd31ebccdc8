/*
 * Runs a local proxy server and a PeerCore that joins one stream for one session. The calls must
 * come in order: setSourceType first, then initPeerCore, then startProxyServer, because setting up
 * the proxy reads both sourceType and peerCore. The network region id is resolved in a background
 * coroutine that writes networkLocationId, and the connection event later reads it. close stops
 * the proxy and then tears down PeerCore.
 */
package network.rilla.peer

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import network.rilla.peer.http.ProxyServer
import network.rilla.peer.http.middleware.DashPlaylistMiddleware
import network.rilla.peer.http.middleware.HlsPlaylistMiddleware
import network.rilla.peer.http.middleware.PeerCoreMiddleware
import network.rilla.peer.media.source.SourceType
import network.rilla.peer.util.Utils

import uniffi.peer_core.GlobalEvent
import uniffi.peer_core.NetworkRegionId
import uniffi.peer_core.OrchestrationEvent
import uniffi.peer_core.OrchestrationStreamEvent
import uniffi.peer_core.PeeringConfig
import uniffi.peer_core.StreamId

class ProxyManager(
    private val context: Context,
    private val sessionId: String,
    private val streamId: String,
) {

    private val networkLocationResolver: NetworkLocationResolver = NetworkLocationResolver()
    private lateinit var sourceType: SourceType
    private lateinit var proxyServer: ProxyServer
    private lateinit var peerCore: PeerCore
    /**
     * This is the fallback region id, kept until the resolver finishes. initPeerCore joins the
     * resolver before it starts PeerCore, so a connectToStream after initPeerCore sees the
     * resolved value.
     */
    private var networkLocationId = "default"

    fun setSourceType(videoUrl: String) {
        sourceType = Utils.detectSourceType(videoUrl)
    }

    @SuppressLint("NewApi")
    suspend fun startProxyServer(): Boolean {
        proxyServer = ProxyServer()
        // The interceptors are installed even when startAsync reports failure, and the caller only
        // learns of the failure from the returned flag.
        val success = proxyServer.startAsync()
        configureStreamInterceptors()
        return success
    }

    private fun configureStreamInterceptors() {
        // This throws if the server has no proxy URL, so it cannot run before the server exposes
        // one.
        val proxyEndpoint = proxyServer.proxyUrlOrNull ?: throw IllegalStateException()

        // The when covers every SourceType. NONE installs no playlist middleware and leaves only
        // PeerCoreMiddleware.
        when (sourceType) {
            SourceType.HLS -> proxyServer.use(HlsPlaylistMiddleware(proxyEndpoint))

            SourceType.DASH -> proxyServer.use(DashPlaylistMiddleware(proxyEndpoint))

            SourceType.NONE -> {}
        }
        // PeerCoreMiddleware is always registered after any playlist middleware. This line throws
        // UninitializedPropertyAccessException if initPeerCore has not run yet.
        proxyServer.use(PeerCoreMiddleware(peerCore))
    }

    fun buildProxyUrl(url: String): String {
        return proxyServer.buildProxyUrl(url)
    }

    suspend fun initPeerCore(coroutineScope: CoroutineScope) {
        // Resolve the network location parallel to create a peer core
        val resolvingNetworkLocationId = coroutineScope.launch {
            networkLocationId = networkLocationResolver.resolveNetworkRegionId()
        }

        val originConnection = OriginConnection()

        // The three connection objects are built on the IO dispatcher, and all of them share the
        // caller's coroutineScope.
        val (orchestratorChannel, producerConnections, consumerConnections) = withContext(Dispatchers.IO)  {
            Triple(
                OrchestratorChannel(
                    orchestratorUrl = "wss://orchestrator.example",
                    sessionId = sessionId,
                    coroutineScope = coroutineScope,
                ),
                ProducerConnections(
                    context = context,
                    coroutineScope = coroutineScope,
                ),
                ConsumerConnections(
                    context = context,
                    coroutineScope = coroutineScope
                ),
            )
        }

        peerCore = PeerCore(
            PeerCoreConfig(
                streamId = streamId,
                sessionId = sessionId,
                orchestratorChannel = orchestratorChannel,
                originConnection = originConnection,
                producerConnections = producerConnections,
                consumerConnections = consumerConnections,
            )
        )

        // Wait for the network location to be resolved before starting PeerCore
        withContext(Dispatchers.Default) {
            // The join guarantees networkLocationId has been written by the resolver before
            // PeerCore starts.
            resolvingNetworkLocationId.join()
            peerCore.start()
        }
    }

    fun connectToStream() {
        Log.d(TAG, "Connecting to stream $streamId for $sessionId")
        peerCore.dispatch(
            createConnectionEvent(
                streamId = streamId,
                capacity = 5u
            )
        )
    }

    /**
     * The nested orchestration event carries the stream id and a peering config. Its
     * preferredRegionId is whatever networkLocationId holds at call time, which is "default" if
     * resolution has not completed.
     */
    private fun createConnectionEvent(streamId: String, capacity: UByte): GlobalEvent.Orchestration {
        return GlobalEvent.Orchestration(
            event = OrchestrationEvent.Stream(
                value =
                    OrchestrationStreamEvent.ConnectionRequested(
                        streamId = StreamId(value = streamId),
                        peeringConfig =
                            PeeringConfig(
                                capacity = capacity,
                                preferredRegionId = NetworkRegionId(value = networkLocationId),
                                defaultBitrate = null,
                            ),
                    ),
            ),
        )
    }

    suspend fun close() {
        // If stop throws, destroyAndWait is skipped. Any exception, including one from an
        // uninitialized proxyServer or peerCore, is logged and not rethrown.
        try {
            proxyServer.stop()
            peerCore.destroyAndWait()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop", e)
        }
    }

    companion object {
        const val TAG = "ProxyManager"
    }
}
