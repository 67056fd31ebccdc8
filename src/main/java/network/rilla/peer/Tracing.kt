/*
 * Starts native tracing once; later init calls skip it because of the flag.
 */
package network.rilla.peer

import uniffi.peer_core_native.initTracing

internal object Tracing {
    private var isInitialized = false

    fun init() {
        if (!isInitialized) {
            isInitialized = true

            initTracing()
        }
    }
}
