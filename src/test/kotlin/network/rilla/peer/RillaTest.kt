package network.rilla.peer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RillaTest {
    private val origin = MockWebServer()
    /**
     * Origin content by request path, such as /live/master.m3u8; the dispatcher answers 404 for
     * any path not in it.
     */
    private val files = mutableMapOf<String, ByteArray>()
    private val client = OkHttpClient()
    /**
     * Every Rilla that start() built, so that tearDown closes each one even when an assertion
     * fails partway through.
     */
    private val started = mutableListOf<Rilla>()
    /**
     * 256 bytes holding 0 to 255 in order (128 and above wrap to negative Byte values), so a
     * truncated or reordered body fails assertArrayEquals.
     */
    private val segment = ByteArray(256) { it.toByte() }

    @Before
    fun setUp() {
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                files[request.path]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        origin.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        // Runs after failing tests too, so no proxy outlives the test that started it.
        started.forEach { it.close() }
        origin.shutdown()
    }

    private fun originUrl(path: String) = "http://127.0.0.1:${origin.port}$path"

    private fun serve(path: String, body: String) = serve(path, body.encodeToByteArray())

    private fun serve(path: String, body: ByteArray) {
        files[path] = body
    }

    /**
     * The configuration names the origin URL for path with fixed session and stream ids; a
     * lifecycle is set only when one is given.
     */
    private fun start(path: String, lifecycle: Lifecycle? = null): Rilla =
        Rilla.builder(RuntimeEnvironment.getApplication())
            .setConfiguration(Rilla.Configuration(originUrl(path), "session-1", "content-1"))
            .apply { lifecycle?.let { setLifecycle(it) } }
            .build()
            .also { started += it }

    private fun get(url: String): Response = client.newCall(Request.Builder().url(url).build()).execute()

    /** What a player asks for next: each URI of the playlist, resolved against the playlist's URL. */
    private fun urisIn(proxyEndpoint: String, playlistUrl: String): List<String> {
        // Two kinds of URI count: every non-blank line that isn't a tag, and every URI="..."
        // attribute, such as those of EXT-X-MEDIA and EXT-X-MAP.
        val text = get(playlistUrl).body!!.string()
        val uris = text.lines().filter { it.isNotBlank() && !it.startsWith("#") } +
            Regex("""URI="([^"]*)"""").findAll(text).map { it.groupValues[1] }
        // Resolving against the proxied playlist URL keeps relative URIs on the proxy, because the
        // proxy path copies the origin's; an absolute origin URI left unrewritten would fail the
        // startsWith check.
        return uris.map { playlistUrl.toHttpUrl().resolve(it).toString() }.onEach {
            assertTrue(it, it.startsWith("$proxyEndpoint/http/127.0.0.1:${origin.port}/"))
        }
    }

    /**
     * Any HTTP answer, error statuses included, counts; only an IOException such as a refused
     * connection means the proxy no longer listens.
     */
    private fun answers(url: String) = try {
        get(url).close()
        true
    } catch (e: IOException) {
        false
    }

    /** close() and ON_DESTROY stop the proxy in the background. */
    private fun assertEventually(message: String, condition: () -> Boolean) {
        // Up to 50 tries 100 ms apart, about five seconds, before the test fails.
        repeat(50) {
            if (condition()) return
            Thread.sleep(100)
        }
        fail(message)
    }

    @Test
    fun buildStartsAndResolvesTheProxyUrl() {
        // A builder with no configuration must fail at build() with exactly this message.
        val error = assertThrows(IllegalArgumentException::class.java) {
            Rilla.builder(RuntimeEnvironment.getApplication()).build()
        }
        assertEquals("Configuration must be set", error.message)

        val rilla = start("/live/master.m3u8")
        val url = runBlocking { rilla.resolveProxyUrl() }!!.toHttpUrl()
        assertEquals("127.0.0.1", url.host)
        // The proxy listens on a port of its own, not the origin's.
        assertNotEquals(origin.port, url.port)
        // The suspending and the blocking lookup must give the same URL.
        assertEquals(url.toString(), rilla.blockingResolveProxyUrl())
    }

    @Test
    fun aFailedLocationLookupIsLoggedAndNotUncaught() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception that reaches a thread without its own handler is collected here instead of
        // ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // The location API's host is under .example, which never resolves.
            assertTrue(start("/video.mp4").blockingResolveProxyUrl() != null)
            assertEquals(listOf<Throwable>(), uncaught.toList())
            // The lookup failure must appear in the Rilla log with an UnknownHostException, while
            // the proxy URL above still resolved.
            assertTrue(ShadowLog.getLogsForTag("Rilla").any { it.throwable is UnknownHostException })
        } finally {
            // Restored so that later tests run with the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun playsHlsThroughTheProxy() {
        // The master mixes forms: a relative variant line, an absolute variant URL and a relative
        // URI attribute, so the expected count covers both rewritten and untouched URIs.
        serve("/live/master.m3u8", """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="en",URI="audio/index.m3u8"
            #EXT-X-STREAM-INF:BANDWIDTH=1000,AUDIO="a"
            v1/index.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=2000,AUDIO="a"
            ${originUrl("/live/v2/index.m3u8")}
        """.trimIndent())
        // Only seg1.ts and seg2.ts are served; init.mp4 is listed but never fetched.
        serve("/live/v1/index.m3u8", """
            #EXTM3U
            #EXT-X-MAP:URI="${originUrl("/live/v1/init.mp4")}"
            #EXTINF:4,
            seg1.ts
            #EXTINF:4,
            ${originUrl("/live/v1/seg2.ts")}
        """.trimIndent())
        serve("/live/v1/seg1.ts", segment)
        serve("/live/v1/seg2.ts", segment)

        val masterUrl = start("/live/master.m3u8").blockingResolveProxyUrl()!!
        val proxyEndpoint = masterUrl.substringBefore("/http/")
        val variants = urisIn(proxyEndpoint, masterUrl)
        // Three: v1/index.m3u8, the absolute v2 URL, and audio/index.m3u8 from the URI attribute.
        assertEquals(3, variants.size)
        val segments = urisIn(proxyEndpoint, variants.first { it.endsWith("/live/v1/index.m3u8") })
        // Three: the EXT-X-MAP init URI, seg1.ts and the absolute seg2.ts; only the two .ts files
        // are then fetched and compared.
        assertEquals(3, segments.size)
        segments.filter { it.endsWith(".ts") }.forEach { assertArrayEquals(segment, get(it).body!!.bytes()) }
    }

    @Test
    fun playsDashThroughTheProxy() {
        // The literal $Number$ placeholder, with the dollar escaped so Kotlin doesn't read it as a
        // string template.
        val number = "\$Number\$"
        val mpd = """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:xlink="http://www.w3.org/1999/xlink" type="static">"""
        serve("/dash/manifest.mpd", """
            <?xml version="1.0" encoding="UTF-8"?>
            $mpd
              <Period>
                <BaseURL>${originUrl("/dash/")}</BaseURL>
                <AdaptationSet>
                  <Representation id="v1"><SegmentTemplate media="v1/seg-$number.m4s" initialization="v1/init.mp4"/></Representation>
                  <Representation id="v2"><SegmentTemplate media="${originUrl("/dash/v2/seg-$number.m4s")}" initialization="${originUrl("/dash/v2/init.mp4")}"/></Representation>
                </AdaptationSet>
              </Period>
            </MPD>
        """.trimIndent())
        serve("/dash/v1/seg-1.m4s", segment)

        val manifestUrl = start("/dash/manifest.mpd").blockingResolveProxyUrl()!!
        val manifest = get(manifestUrl).body!!.string()
        assertTrue(manifest, mpd in manifest)
        // BaseURL is resolved against the manifest's proxy URL, so the relative templates resolved
        // against it become proxy URLs too.
        val baseUrl = manifestUrl.toHttpUrl().resolve(Regex("<BaseURL>(.*)</BaseURL>").find(manifest)!!.groupValues[1])!!
        val templates = Regex("""(?:media|initialization)="([^"]*)"""").findAll(manifest).map { it.groupValues[1] }.toList()
        // Of the four media and initialization values, the two media templates hold $Number$;
        // replacing it with 1 gives seg-1.m4s.
        assertEquals(2, templates.count { number in it })
        val urls = templates.map { baseUrl.resolve(it.replace(number, "1"))!!.toString() }
        val proxyEndpoint = manifestUrl.substringBefore("/http/")
        // All four, the relative v1 ones through BaseURL and the absolute v2 ones, must lead
        // through the proxy to the origin's /dash/.
        assertEquals(4, urls.count { it.startsWith("$proxyEndpoint/http/127.0.0.1:${origin.port}/dash/") })
        // urls[0] is v1's media template, which resolves to the only segment the origin serves.
        assertArrayEquals(segment, get(urls[0]).body!!.bytes())
    }

    @Test
    fun playsOtherFilesThroughTheProxyWithTheOriginsStatusOr502() {
        // About 100 KB in a repeating pattern, to check that a larger body passes through whole.
        val video = ByteArray(100_000) { (it * 31).toByte() }
        serve("/media/video.mp4", video)

        val url = start("/media/video.mp4").blockingResolveProxyUrl()!!
        assertArrayEquals(video, get(url).body!!.bytes())
        // The origin's 404 for an unserved path must reach the client unchanged.
        assertEquals(404, get(url.replace("video.mp4", "missing.mp4")).code)
        assertEquals(502, get(url.substringBefore("/http/") + "/http/127.0.0.1:1/video.mp4").code)
    }

    @Test
    fun closeStopsTheProxy() {
        serve("/video.mp4", segment)
        val rilla = start("/video.mp4")
        val url = rilla.blockingResolveProxyUrl()!!
        assertTrue(answers(url))

        rilla.close()
        assertEventually("$url still answers") { !answers(url) }
        assertEventually("the proxy URL still resolves") { rilla.blockingResolveProxyUrl() == null }
    }

    @Test
    fun lifecycleDestroyStopsTheProxy() {
        val lifecycle = TestLifecycle()
        val rilla = start("/video.mp4", lifecycle)
        val url = rilla.blockingResolveProxyUrl()!!
        // Setting a lifecycle must register the Rilla itself as its only observer.
        assertEquals(listOf(rilla), lifecycle.observers)

        lifecycle.destroy()
        // On destroy the Rilla must remove itself as an observer.
        assertTrue(lifecycle.observers.isEmpty())
        assertEventually("$url still answers") { !answers(url) }
    }

    /** LifecycleRegistry lives in an AAR, so the test drives a Lifecycle of its own. */
    private class TestLifecycle : Lifecycle(), LifecycleOwner {
        val observers = mutableListOf<LifecycleObserver>()
        /**
         * Fixed at RESUMED; only destroy() below drives an observer.
         */
        override val currentState = State.RESUMED
        override val lifecycle get() = this

        override fun addObserver(observer: LifecycleObserver) {
            observers += observer
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers -= observer
        }

        /**
         * Iterates a copy because an observer's onDestroy may remove it from observers during the
         * loop; each observer is cast to DefaultLifecycleObserver, so any other kind would throw
         * ClassCastException.
         */
        fun destroy() = observers.toList().forEach { (it as DefaultLifecycleObserver).onDestroy(this) }
    }
}
