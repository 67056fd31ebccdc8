// Stand-in for the generated bindings of Rilla's native peer core, which no registry serves.
// It has no peers: it sends each orchestration event to the orchestrator as text and fetches
// every resource from the origin, through the callbacks that it is given.
package uniffi.peer_core

import android.util.Log
import uniffi.peer_core_native.tracingEnabled

data class StreamId(val value: String)

data class NetworkRegionId(val value: String)

data class PeeringConfig(
    val capacity: UByte,
    val preferredRegionId: NetworkRegionId,
    val defaultBitrate: UInt?,
)

sealed class OrchestrationStreamEvent {
    data class ConnectionRequested(val streamId: StreamId, val peeringConfig: PeeringConfig) : OrchestrationStreamEvent()
}

sealed class OrchestrationEvent {
    data class Stream(val value: OrchestrationStreamEvent) : OrchestrationEvent()
}

sealed class GlobalEvent {
    data class Orchestration(val event: OrchestrationEvent) : GlobalEvent()
}

class HttpResponse(val status: Int, val contentType: String?, val body: ByteArray)

interface OrchestratorCallback {
    fun open()
    fun send(message: String)
    fun close()
}

interface OriginCallback {
    fun fetch(url: String): HttpResponse
}

class Core(private val orchestrator: OrchestratorCallback, private val origin: OriginCallback) {

    fun start() {
        trace("start")
        orchestrator.open()
    }

    fun dispatch(event: GlobalEvent) {
        trace("dispatch $event")
        when (event) {
            is GlobalEvent.Orchestration -> orchestrator.send(event.event.toString())
        }
    }

    fun fetch(url: String): HttpResponse {
        trace("fetch $url")
        return origin.fetch(url)
    }

    fun destroy() {
        trace("destroy")
        orchestrator.close()
    }

    private fun trace(message: String) {
        if (tracingEnabled) Log.d(TAG, message)
    }

    companion object {
        const val TAG = "peer_core"
    }
}
