package network.rilla.peer.http.middleware

import network.rilla.peer.PeerCore

/** Answers every request through the peer core; it asks no middleware after it. */
class PeerCoreMiddleware(private val peerCore: PeerCore) : Middleware {

    override fun handle(url: String, next: (String) -> ProxyResponse): ProxyResponse =
        peerCore.fetch(url).let { ProxyResponse(it.status, it.contentType, it.body) }
}
