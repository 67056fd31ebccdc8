// Stand-in for the native peer core's tracing entry point, which no registry serves: it turns on the
// stand-in core's log of the events that it handles.
package uniffi.peer_core_native

@Volatile
internal var tracingEnabled = false

fun initTracing() {
    tracingEnabled = true
}
