/*
 * Fetches resources from the origin over one OkHttpClient that this package's other classes share.
 */
package network.rilla.peer

import okhttp3.OkHttpClient
import okhttp3.Request
import uniffi.peer_core.HttpResponse
import uniffi.peer_core.OriginCallback

internal val httpClient = OkHttpClient()

class OriginConnection : OriginCallback {

    override fun fetch(url: String): HttpResponse =
        httpClient.newCall(Request.Builder().url(url).build()).execute().use {
            // The whole body is read into memory, and any status, 404 included, passes through
            // unchanged.
            HttpResponse(it.code, it.header("Content-Type"), it.body!!.bytes())
        }
}
