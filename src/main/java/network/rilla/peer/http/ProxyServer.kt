package network.rilla.peer.http

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.rilla.peer.http.middleware.Middleware
import network.rilla.peer.http.middleware.ProxyResponse

/**
 * A local HTTP server on a free port of 127.0.0.1. A proxy URL keeps the origin's scheme, host and
 * path (http://127.0.0.1:PORT/https/host/path), so that a player resolves relative URIs through the
 * proxy by itself. Each request runs through the middlewares in the order they were added.
 */
class ProxyServer : NanoHTTPD(HOST, 0) {

    private val middlewares = CopyOnWriteArrayList<Middleware>()

    /** The server's own URL, null until it listens. */
    var proxyUrlOrNull: String? = null
        private set

    suspend fun startAsync(): Boolean = withContext(Dispatchers.IO) {
        try {
            start(SOCKET_READ_TIMEOUT, true)
            proxyUrlOrNull = "http://$HOST:$listeningPort"
            true
        } catch (e: IOException) {
            Log.e(TAG, "Failed to start", e)
            false
        }
    }

    fun use(middleware: Middleware) {
        middlewares.add(middleware)
    }

    fun buildProxyUrl(url: String): String = "${checkNotNull(proxyUrlOrNull)}/${url.replaceFirst("://", "/")}"

    override fun stop() {
        super.stop()
        // A connection accepted while the server socket closed is handed on after super.stop() closed the others.
        asyncRunner.closeAll()
    }

    override fun serve(session: IHTTPSession): Response {
        val query = session.queryParameterString?.let { "?$it" } ?: ""
        val url = session.uri.removePrefix("/").replaceFirst("/", "://") + query
        val response = try {
            handle(url, 0)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to serve $url", e)
            ProxyResponse(502, null, ByteArray(0))
        }
        return newFixedLengthResponse(
            Status(response.status),
            response.contentType,
            ByteArrayInputStream(response.body),
            response.body.size.toLong(),
        )
    }

    private fun handle(url: String, index: Int): ProxyResponse =
        middlewares[index].handle(url) { handle(it, index + 1) }

    private class Status(private val code: Int) : Response.IStatus {
        override fun getDescription() = "$code"

        override fun getRequestStatus() = code
    }

    companion object {
        private const val TAG = "ProxyServer"
        private const val HOST = "127.0.0.1"
    }
}
