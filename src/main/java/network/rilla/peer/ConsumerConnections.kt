package network.rilla.peer

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** The peer connections that the core fetches through; the stand-in core opens none. */
class ConsumerConnections(context: Context, coroutineScope: CoroutineScope)
