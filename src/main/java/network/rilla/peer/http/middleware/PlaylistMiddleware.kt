package network.rilla.peer.http.middleware

import network.rilla.peer.media.source.SourceType
import network.rilla.peer.util.Utils

/**
 * Makes each absolute http(s) URL that [absoluteUrl] finds in a playlist of [sourceType] lead through
 * the proxy at [proxyEndpoint]: group 1 is what comes before the URL, group 2 its scheme. Relative
 * URLs are left alone, as proxy URLs keep the origin's path.
 */
abstract class PlaylistMiddleware(
    private val proxyEndpoint: String,
    private val sourceType: SourceType,
    private val absoluteUrl: Regex,
) : Middleware {

    override fun handle(url: String, next: (String) -> ProxyResponse): ProxyResponse {
        val response = next(url)
        if (response.status != 200 || Utils.detectSourceType(url) != sourceType) return response
        val playlist = response.body.decodeToString().replace(absoluteUrl) {
            "${it.groupValues[1]}$proxyEndpoint/${it.groupValues[2]}/"
        }
        return ProxyResponse(response.status, response.contentType, playlist.encodeToByteArray())
    }
}
