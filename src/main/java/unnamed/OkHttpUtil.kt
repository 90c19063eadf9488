package unnamed

import com.meldetec.gitamite.helper.PortalRedirect
import okhttp3.OkHttpClient

/**
 * Builds a client of its own, without the shared cookie store of helper.requests.
 */
class OkHttpUtil {
    var client: OkHttpClient? = null

    fun init(followRedirects: Boolean) {
        client = OkHttpClient.Builder()
            .followRedirects(followRedirects)
            .addInterceptor(PortalRedirect)
            .build()
    }
}
