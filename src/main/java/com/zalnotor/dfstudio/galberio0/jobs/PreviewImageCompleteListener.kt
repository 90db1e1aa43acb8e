/*
 * Shrinks a downloaded preview file to a thumbnail by reading the same file twice, once for its
 * size and once for its pixels. The three ObjectRefs are shared with the caller, which supplies
 * the file and options and can read the bitmap back.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FileDownloadTask
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref
import kotlin.math.pow

/**
 * Handles the completion of the task that provides the preview file,
 * decoding it into a downsampled Bitmap for display in the thumbnail ImageView.
 */
class PreviewImageCompleteListener(
    val previewFile: Ref.ObjectRef<File>,
    val options: Ref.ObjectRef<BitmapFactory.Options?>,
    val previewBitmap: Ref.ObjectRef<Bitmap?>,
    val owner: JobAdapter,
    val holder: JobItemViewHolder
) : OnCompleteListener<FileDownloadTask.TaskSnapshot> {

    /**
     * JobAdapter's form: the file, the options and the bitmap go into boxes of their own.
     */
    constructor(previewFile: File, options: BitmapFactory.Options?, previewBitmap: Bitmap?, owner: JobAdapter, holder: JobItemViewHolder) : this(
        Ref.ObjectRef<File>().apply { element = previewFile },
        Ref.ObjectRef<BitmapFactory.Options?>().apply { element = options },
        Ref.ObjectRef<Bitmap?>().apply { element = previewBitmap },
        owner,
        holder
    )

    override fun onComplete(task: Task<FileDownloadTask.TaskSnapshot>) {
        if (task.isSuccessful) {
            val file = previewFile.element
            // This pass is read only for the outWidth and outHeight it writes into
            // options.element, which must be non-null by then or the !! below throws.
            FileInputStream(file).use {
                BitmapFactory.decodeStream(
                    it,
                    null,
                    options.element
                )
            }

            var scaleFactor = 1.0
            // grow the sample size until the decoded image has at most 22500 pixels
            while (true) {
                val pixels = options.element!!.outWidth * options.element!!.outHeight
                // For example, 600x400 is 240000 pixels: a factor of 2 gives 60000, 3 gives about
                // 26667 and 4 gives 15000, so 4 is used.
                if (!(1 / scaleFactor.pow(2) * pixels > 22500)) {
                    break
                }
                scaleFactor++
            }
            val outWidth = options.element!!.outWidth
            val scaleByHeight = scaleFactor.toInt()
            // A new Options replaces the first, so only inSampleSize is set for the real decode,
            // and the bitmap is stored in previewBitmap.element.
            options.element = BitmapFactory.Options()
            options.element!!.inSampleSize = scaleByHeight
            previewBitmap.element = FileInputStream(file).use {
                BitmapFactory.decodeStream(
                    it,
                    null,
                    options.element
                )
            }

            previewBitmap.element?.let {
                try {
                    holder.thumbnail.setImageBitmap(it)
                } catch (e: Exception) {
                    e.message
                    holder.thumbnail.setImageResource(R.drawable.no_image)
                }
            }
        } else {
            // A failed task shows the no_image placeholder instead of a thumbnail.
            task.exception?.message
            holder.thumbnail.setImageResource(R.drawable.no_image)
        }
    }
}
