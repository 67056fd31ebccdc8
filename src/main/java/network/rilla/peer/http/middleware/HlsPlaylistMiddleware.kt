package network.rilla.peer.http.middleware

import network.rilla.peer.media.source.SourceType

/** URI lines, and the URI="..." attributes of tags such as EXT-X-MEDIA, EXT-X-KEY and EXT-X-MAP. */
class HlsPlaylistMiddleware(proxyEndpoint: String) : PlaylistMiddleware(
    proxyEndpoint,
    SourceType.HLS,
    Regex("""(^|URI=")(https?)://""", RegexOption.MULTILINE),
)
