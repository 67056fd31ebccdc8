package network.rilla.peer.http.middleware

import network.rilla.peer.media.source.SourceType

/** BaseURL, and the media and initialization attributes of SegmentTemplate and SegmentURL. */
class DashPlaylistMiddleware(proxyEndpoint: String) : PlaylistMiddleware(
    proxyEndpoint,
    SourceType.DASH,
    Regex("""(<BaseURL[^>]*>\s*|\s(?:media|initialization)=")(https?)://"""),
)
