/*
 * Checks that only the path's extension counts: its case is ignored, and a .mpd or .m3u8 inside
 * the query doesn't change the detected type.
 */
package network.rilla.peer.util

import network.rilla.peer.media.source.SourceType
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {

    @Test
    fun detectsTheSourceTypeByThePathsExtension() {
        assertEquals(SourceType.HLS, Utils.detectSourceType("https://cdn.example/live/master.M3U8?token=a.mpd"))
        assertEquals(SourceType.DASH, Utils.detectSourceType("https://cdn.example/vod/manifest.mpd?t=1"))
        assertEquals(SourceType.NONE, Utils.detectSourceType("https://cdn.example/vod/video.mp4?format=.m3u8"))
    }
}
