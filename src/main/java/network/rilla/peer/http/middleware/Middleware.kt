package network.rilla.peer.http.middleware

class ProxyResponse(val status: Int, val contentType: String?, val body: ByteArray)

/** One step of the proxy's answer to a request for the origin's [url]; [next] asks the steps added after it. */
fun interface Middleware {
    fun handle(url: String, next: (String) -> ProxyResponse): ProxyResponse
}
