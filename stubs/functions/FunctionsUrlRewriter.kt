/*
 * Stand-in plumbing for the app's cloud functions: the Volley URL rewrite that sends the requests
 * for the function hosts (functions.example, cloud-functions.example,
 * us-central1-functions.example, api.example) to the local FunctionsServer. It reads the System
 * property dfstudio.functions.url (the server's base URL, set by FunctionsServer.start, the tests
 * and the start command); without it, or for any other host, a URL stays as it is.
 */
package functions

import com.android.volley.toolbox.HurlStack
import java.net.URI

object FunctionsUrlRewriter : HurlStack.UrlRewriter {

    /** The hosts the app's function URLs name. */
    @JvmField
    val HOSTS = setOf("functions.example", "cloud-functions.example", "us-central1-functions.example", "api.example")

    override fun rewriteUrl(originalUrl: String): String {
        val base = System.getProperty(FunctionsServer.URL_PROPERTY)?.trimEnd('/')
        if (base.isNullOrEmpty()) return originalUrl
        val uri = try { URI(originalUrl) } catch (e: Exception) { return originalUrl }
        if (uri.host !in HOSTS) return originalUrl
        val query = if (uri.rawQuery != null) "?" + uri.rawQuery else ""
        return base + (uri.rawPath ?: "") + query
    }
}
