/*
 * Checks that the resolver trims the body of a successful answer and throws IOException when the
 * location API answers with an error status.
 */
package network.rilla.peer

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NetworkLocationResolverTest {

    @Test
    fun resolvesTheRegionIdAndThrowsWhenTheRequestFails() {
        MockWebServer().use { locationApi ->
            locationApi.enqueue(MockResponse().setBody("NZ\n"))
            // MockWebServer answers in queue order: the first call gets NZ with a trailing
            // newline, the second a 503.
            locationApi.enqueue(MockResponse().setResponseCode(503))
            val resolver = NetworkLocationResolver(locationApi.url("/location").toString())

            assertEquals("NZ", resolver.resolveNetworkRegionId())
            assertThrows(IOException::class.java) { resolver.resolveNetworkRegionId() }
        }
    }
}
