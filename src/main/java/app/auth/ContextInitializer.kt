/*
 * Kind 0 returns a Volley queue built on the application context, whose HurlStack takes
 * FunctionsUrlRewriter. Any other kind casts the context to ComponentActivity, reports it fully
 * drawn and returns null.
 */
package app.auth

import android.content.Context
import androidx.activity.ComponentActivity
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import functions.FunctionsUrlRewriter

class ContextInitializer(private val kind: Int, private val ctx: Context) {

    private fun createRequestQueue(): RequestQueue {
        return Volley.newRequestQueue(ctx.applicationContext, HurlStack(FunctionsUrlRewriter))
    }

    fun get(): Any? = when (kind) {
        0 -> createRequestQueue()
        else -> reportDrawn()
    }

    private fun reportDrawn(): Any? {
        (ctx as ComponentActivity).reportFullyDrawn()
        return null
    }
}
