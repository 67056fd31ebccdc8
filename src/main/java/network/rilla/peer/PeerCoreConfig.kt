/*
 * Holds a peer's stream and session IDs with its orchestrator, origin, producer and consumer
 * connections.
 */
package network.rilla.peer

/**
 * Only streamId can be reassigned after construction.
 */
data class PeerCoreConfig(
    var streamId: String,
    val sessionId: String,
    val orchestratorChannel: OrchestratorChannel,
    val originConnection: OriginConnection,
    val producerConnections: ProducerConnections,
    val consumerConnections: ConsumerConnections
)
