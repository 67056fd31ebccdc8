/*
 * Wraps a ProxyManager behind a builder and an Android lifecycle hook. build registers the
 * instance as an observer and starts initialization on an IO scope. That initialization creates
 * the manager, sets its source type, starts the peer core and the proxy server, and publishes the
 * manager last. Callers then resolve a proxy URL, waiting up to one second, where null means not
 * ready or failed. onDestroy or close shuts the manager down on the same scope and then cancels
 * the scope, after which launched work no longer runs.
 */
package network.rilla.peer

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class Rilla private constructor(
    private val context: Context,
    private val configuration: Configuration,
) : DefaultLifecycleObserver, Closeable {

    data class Configuration(
        val videoUrl: String,
        val sessionId: String,
        val contentId: String
    )

    private var proxyManager: ProxyManager? = null
    // Failures inside the scope are logged here instead of reaching the thread's uncaught handler.
    private val internalScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e(TAG, "Rilla task failed", e) }
    )
    private var initializationJob: Job? = null

    fun initialize(): Result<Unit> = runCatching {
        // A finished or failed job allows a new attempt, while a running one is left alone;
        // runCatching only covers the launch, so later failures never show in the returned Result.
        if (initializationJob?.isActive != true) {
            initializationJob = internalScope.launch {
                try {
                    val manager = ProxyManager(
                        context = context,
                        sessionId = configuration.sessionId,
                        streamId = configuration.contentId,
                    )

                    manager.setSourceType(configuration.videoUrl)

                    manager.initPeerCore(internalScope)
                    manager.startProxyServer()

                    // Assigned only after every start step succeeds, so a partly started manager
                    // is never seen by resolveProxyUrl or connectToStream.
                    proxyManager = manager
                } catch (e: Exception) {
                    Log.e(TAG, "Error during Rilla initialization", e)
                    // A failed job still lets join return normally, so resolveProxyUrl then sees a
                    // null manager and returns null.
                    throw e
                }
            }
        }
    }

    /**
     * The 1000 ms limit covers both the wait and the URL build; if initialize never ran, this
     * returns null at once.
     */
    suspend fun resolveProxyUrl(): String? = withTimeoutOrNull(1000) {
        initializationJob?.join()
        proxyManager?.buildProxyUrl(configuration.videoUrl)
    }

    /**
     * Blocks the calling thread until resolveProxyUrl finishes, which is at most about one second.
     */
    fun blockingResolveProxyUrl(): String? = runBlocking {
        try {
            resolveProxyUrl()
        } catch (e: TimeoutCancellationException) {
            Log.e(TAG, "Timed out waiting for URL resolution", e)
            null
        } catch (e: IllegalStateException) {
            Log.e(TAG, "SDK initialization failed", e)
            null
        }
    }

    fun connectToStream() {
        // Does nothing while initialization is pending or after it failed.
        proxyManager?.connectToStream()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
        close()
    }

    override fun close() {
        // Returns before the manager is closed; cancelling in the completion callback keeps the
        // scope alive until that close finishes.
        internalScope.launch {
            proxyManager?.close()
            proxyManager = null
        }.invokeOnCompletion {
            internalScope.cancel()
        }
    }

    class Builder(private val context: Context) {
        private var configuration: Configuration? = null
        private var lifecycle: Lifecycle? = null

        fun setConfiguration(configuration: Configuration) = apply { this.configuration = configuration }

        fun setLifecycle(lifecycle: Lifecycle) = apply { this.lifecycle = lifecycle }

        fun build(): Rilla {
            // Throws IllegalArgumentException when setConfiguration was not called.
            val config = requireNotNull(configuration) { "Configuration must be set" }

            return Rilla(context, config).also {
                // Without a lifecycle, the caller must call close itself.
                lifecycle?.addObserver(it)
                it.initialize()
            }
        }
    }

    companion object {
        private const val TAG = "Rilla"

        fun builder(context: Context) = Builder(context)
    }
}
