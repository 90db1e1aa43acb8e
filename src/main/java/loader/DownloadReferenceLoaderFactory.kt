/*
 * Glide model loader for Firebase Storage references (registered by DeepfakeGlideModule): a
 * StorageReference is loaded as the InputStream of its stream download, cached under its path.
 * kind tells the registering module apart and changes nothing here.
 */
package loader

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask
import java.io.InputStream

class DownloadReferenceLoaderFactory(val kind: Int) : ModelLoaderFactory<StorageReference, InputStream> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StorageReference, InputStream> =
        ReferenceLoader()

    override fun teardown() {
    }

    private class ReferenceLoader : ModelLoader<StorageReference, InputStream> {
        override fun buildLoadData(
            model: StorageReference,
            width: Int,
            height: Int,
            options: Options
        ): ModelLoader.LoadData<InputStream> = ModelLoader.LoadData(ObjectKey(model.path), ReferenceFetcher(model))

        override fun handles(model: StorageReference): Boolean = true
    }

    private class ReferenceFetcher(val reference: StorageReference) : DataFetcher<InputStream> {
        private var stream: InputStream? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val download: StreamDownloadTask = reference.stream
            try {
                // Glide calls this off the main thread, so the download is waited for here
                stream = Tasks.await(download).stream
                callback.onDataReady(stream)
            } catch (e: Exception) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            stream?.close()
        }

        override fun cancel() {
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
