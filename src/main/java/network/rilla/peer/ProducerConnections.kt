package network.rilla.peer

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** The peer connections that the core serves other peers from; the stand-in core opens none. */
class ProducerConnections(context: Context, coroutineScope: CoroutineScope)
