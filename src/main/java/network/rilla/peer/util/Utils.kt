package network.rilla.peer.util

import network.rilla.peer.media.source.SourceType

object Utils {

    /** By the extension of the URL's path, its query and fragment left aside. */
    fun detectSourceType(url: String): SourceType {
        val path = url.substringBefore('#').substringBefore('?').lowercase()
        return when {
            path.endsWith(".m3u8") -> SourceType.HLS
            path.endsWith(".mpd") -> SourceType.DASH
            else -> SourceType.NONE
        }
    }
}
