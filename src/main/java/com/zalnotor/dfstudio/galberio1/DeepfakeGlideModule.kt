/*
 * Glide module for the app (declared in the manifest). It sets the log level when the options are
 * applied. It also hands the registry the StorageReference class, the InputStream class and a
 * DownloadReferenceLoaderFactory built with 2, so the loader is known when images are requested.
 */
package com.zalnotor.dfstudio.galberio1

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.GlideModule
import com.google.firebase.storage.StorageReference
import loader.DownloadReferenceLoaderFactory
import java.io.InputStream

class DeepfakeGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setLogLevel(Log.DEBUG)
    }
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(
            StorageReference::class.java,
            InputStream::class.java,
            DownloadReferenceLoaderFactory(2)
        )
    }
}
