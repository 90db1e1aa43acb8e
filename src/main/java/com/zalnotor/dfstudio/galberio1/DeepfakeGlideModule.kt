/*
 * Glide module for the app. It sets builder.l when the options are applied. It also hands the
 * registry the j class, the InputStream class and a DownloadReferenceLoaderFactory built with 2,
 * so the loader is known when images are requested.
 */
package com.zalnotor.dfstudio.galberio1

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.google.firebase.storage.j
import glide.GlideModuleBase
import loader.DownloadReferenceLoaderFactory
import java.io.InputStream

class DeepfakeGlideModule : GlideModuleBase() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.l = 3 // Log.DEBUG
    }
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.a(
            j::class.java,
            InputStream::class.java,
            DownloadReferenceLoaderFactory(2)
        )
    }
}
