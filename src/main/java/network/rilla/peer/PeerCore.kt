/*
 * Wraps a Core built from the config's orchestrator channel and origin connection; start opens
 * that channel, so a dispatch made before start sends nothing.
 */
package network.rilla.peer

import uniffi.peer_core.Core
import uniffi.peer_core.GlobalEvent
import uniffi.peer_core.HttpResponse

class PeerCore(config: PeerCoreConfig) {

    private val core = Core(config.orchestratorChannel, config.originConnection)

    fun start() {
        Tracing.init()
        core.start()
    }

    fun dispatch(event: GlobalEvent) {
        core.dispatch(event)
    }

    fun fetch(url: String): HttpResponse = core.fetch(url)

    suspend fun destroyAndWait() {
        core.destroy()
    }
}
