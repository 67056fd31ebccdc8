package network.rilla.peer

import io.github.dralevik.BuildConfig
import java.io.IOException
import okhttp3.Request

class NetworkLocationResolver(private val locationApiUrl: String = BuildConfig.LOCATION_API_URL) {

    /** The region id that the location API answers with as its body; throws when the request fails. */
    fun resolveNetworkRegionId(): String =
        httpClient.newCall(Request.Builder().url(locationApiUrl).build()).execute().use {
            if (!it.isSuccessful) throw IOException("Location API answered ${it.code}")
            it.body!!.string().trim()
        }
}
