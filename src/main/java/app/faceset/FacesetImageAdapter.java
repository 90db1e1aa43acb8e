/*
 * Binds a list of FacesetImageItem to cards that show the image name in both text views, a
 * selection colour and a thumbnail. The thumbnail is read from a cache file at
 * filesDir/facesets/<facesetId>/extracted or /source/<imageName>. When that file is missing,
 * extracted images are requested through the storage reference under /users/ and handed with the
 * cache file to FacesetCoverSaver. Device images are instead read through the ContentResolver,
 * shown, and written as JPEG to the cache file, so a later bind reads them locally. Each bind also
 * installs a FacesetSelectListener on the card.
 */
package app.faceset;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import c.c.d.g0.e0;
import c.c.d.g0.v;
import c.c.d.q.g0.j0;
import c.c.d.q.q;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;
import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import m.m.c.g;

public final class FacesetImageAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final FacesetJob facesetJob;
    /**
     * The list is stored as passed, not copied, so changes made through the caller's list reach
     * the adapter; getItemCount reads its size.
     */
    public final List<FacesetImageItem> items;

    /**
     * Looks up its five child views once, at creation, so binding only sets their content.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final CardView border;
        public final ImageView selectedCheck;
        public final ImageView thumbnail;
        public final TextView idText;
        public final TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);
            g.d(itemView, "itemView");
            ImageView imageView = (ImageView) itemView.findViewById(R.id.idolThumb);
            g.c(imageView, "itemView.idolThumb");
            this.thumbnail = imageView;
            TextView textView = (TextView) itemView.findViewById(R.id.idolId);
            g.c(textView, "itemView.idolId");
            this.idText = textView;
            TextView textView2 = (TextView) itemView.findViewById(R.id.idolName);
            g.c(textView2, "itemView.idolName");
            this.nameText = textView2;
            ImageView imageView2 = (ImageView) itemView.findViewById(R.id.idolSelectedCheck);
            g.c(imageView2, "itemView.idolSelectedCheck");
            this.selectedCheck = imageView2;
            CardView cardView = (CardView) itemView.findViewById(R.id.facesetImageBorder);
            g.c(cardView, "itemView.facesetImageBorder");
            this.border = cardView;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            g.d(holder, "holder");
            ViewHolder viewHolder = (ViewHolder) holder;
            // currentUser is fetched on every bind but is only used for the storage path of
            // extracted images.
            FirebaseAuth instance = FirebaseAuth.getInstance();
            g.c(instance, "FirebaseAuth.getInstance()");
            q currentUser = instance.f;
            g.b(currentUser);
            g.c(currentUser, "FirebaseAuth.getInstance().currentUser!!");
            FacesetImageItem facesetImageItem = this.items.get(position);
            viewHolder.idText.setText(facesetImageItem.imageName);
            viewHolder.nameText.setText(facesetImageItem.imageName);
            if (facesetImageItem.selected) {
                // #58B164 is opaque; #0058B164 has alpha 00, so unselected items get a fully
                // transparent card background.
                viewHolder.border.setCardBackgroundColor(Color.parseColor("#58B164"));
            } else {
                viewHolder.border.setCardBackgroundColor(Color.parseColor("#0058B164"));
            }
            // optionsRef wraps the options so the same slot can be replaced below and passed to
            // FacesetCoverSaver; inJustDecodeBounds makes a decode read only the dimensions.
            m.m.c.p optionsRef = new m.m.c.p();
            BitmapFactory.Options options = new BitmapFactory.Options();
            optionsRef.q = options;
            options.inJustDecodeBounds = true;
            // mkdir makes only one level, so the parent folders are created first, in order; its
            // false result is ignored, and a folder that still fails to appear shows up later as a
            // missing file or a failed write.
            File facesetsDir = new File(this.context.getFilesDir(), "facesets");
            if (!facesetsDir.exists()) {
                facesetsDir.mkdir();
            }
            File facesetDir = new File(facesetsDir, facesetImageItem.facesetId);
            if (!facesetDir.exists()) {
                facesetDir.mkdir();
            }
            File sourceDir = new File(facesetDir, "source");
            if (!sourceDir.exists()) {
                sourceDir.mkdir();
            }
            File extractedDir = new File(facesetDir, "extracted");
            if (!extractedDir.exists()) {
                extractedDir.mkdir();
            }
            // For example, facesetId "f1", imageName "a.jpg" and extracted true give
            // filesDir/facesets/f1/extracted/a.jpg; otherwise the file sits in the source folder.
            File imageFile = facesetImageItem.extracted ? new File(extractedDir, facesetImageItem.imageName) : new File(sourceDir, facesetImageItem.imageName);
            // The tag lets a late download tell whether the holder still shows this image.
            viewHolder.thumbnail.setTag(imageFile);
            // A cached file is decoded twice: once for bounds, and once with no options for the
            // bitmap itself; any exception leaves the thumbnail unchanged.
            if (imageFile.isFile()) {
                try {
                    try (InputStream boundsStream = new BufferedInputStream(new FileInputStream(imageFile))) {
                        BitmapFactory.decodeStream(boundsStream, null, (BitmapFactory.Options) optionsRef.q);
                    }
                    imageFile.getAbsolutePath();
                    int outWidth = ((BitmapFactory.Options) optionsRef.q).outWidth;
                    int outHeight = ((BitmapFactory.Options) optionsRef.q).outHeight;
                    imageFile.length();
                    g.d("FacesetImageItemAdapter", "tag");
                    Bitmap bitmap;
                    try (InputStream bitmapStream = new BufferedInputStream(new FileInputStream(imageFile))) {
                        bitmap = BitmapFactory.decodeStream(bitmapStream);
                    }
                    viewHolder.thumbnail.setImageBitmap(bitmap);
                } catch (Exception exception) {
                    exception.getMessage();
                    g.d("FacesetImageItemAdapter", "tag");
                }
            } else {
                v storage = v.c();
                g.c(storage, "FirebaseStorage.getInstance()");
                e0 storageRef = storage.e();
                g.c(storageRef, "FirebaseStorage.getInstance().reference");
                if (facesetImageItem.extracted) {
                    // The path joins /users/, the id taken from currentUser, /facesets/,
                    // facesetId, /extracted/ and imageName.
                    e0 imageRef = storageRef.a(c.b.b.a.a.u("/users/").append(((j0) currentUser).r.q).append("/facesets/")
                            .append(facesetImageItem.facesetId).append("/extracted/").append(facesetImageItem.imageName).toString());
                    g.c(imageRef, "storageRef.child(\"/users\u2026ed/${curItem.imageName}\")");
                    c.c.b.c.m.j_2 bytesTask = imageRef.f(4194304L);
                    // FacesetCoverSaver gets the shared optionsRef, the value 10000, the cache
                    // file and this holder, and is attached to bytesTask alongside
                    // FacesetThumbFailureListener.
                    FacesetCoverSaver coverSaver = new FacesetCoverSaver<>(optionsRef, 10000, imageFile, viewHolder);
                    c.c.b.c.m.j0 taskImpl = (c.c.b.c.m.j0) bytesTask;
                    // A null task makes throw null raise NullPointerException.
                    if (taskImpl == null) {
                        throw null;
                    }
                    taskImpl.e(c.c.b.c.m.l_2.a, coverSaver);
                    FacesetThumbFailureListener failureListener = new FacesetThumbFailureListener(facesetImageItem, imageRef);
                    taskImpl.g(c.c.b.c.m.l_2.a, failureListener);
                    g.c(taskImpl, "facesetUserImageRef.getB\u2026e/error\n                }");
                } else {
                    ContentResolver contentResolver = this.context.getContentResolver();
                    g.b(contentResolver);
                    // An inaccessible devicePath URI surfaces as an exception that is caught in
                    // its branch below.
                    Uri uri = Uri.parse(facesetImageItem.devicePath);
                    g.c(uri, "parse(this)");
                    // From API level 30 the resolver builds a thumbnail requested at 100x100;
                    // earlier levels sample the image by hand below.
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            Bitmap loadThumbnail = contentResolver.loadThumbnail(uri, new Size(100, 100), null);
                            g.c(loadThumbnail, "contentResolver.loadThum\u2026ri, Size(100, 100), null)");
                            viewHolder.thumbnail.setImageBitmap(loadThumbnail);
                            // The thumbnail is stored as JPEG at quality 90 in the cache file, so
                            // the next bind takes the local branch.
                            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                                loadThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();
                            }
                            String uriMessage = "file uri:" + uri;
                            g.d("FacesetImageItemAdapter", "tag");
                        } catch (Exception exception) {
                            exception.getMessage();
                            g.d("FacesetImageItemAdapter", "tag");
                        }
                    } else {
                        try {
                            // This first stream is used only for bounds; decoding consumes it, so
                            // a second stream is opened for the pixels.
                            InputStream stream = contentResolver.openInputStream(uri);
                            try {
                                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                                optionsRef.q = boundsOptions;
                                boundsOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeStream(stream, null, boundsOptions);
                                // grow the scale until the scaled pixel count is at most 10000
                                double scale = 1.0;
                                while (1 / Math.pow(scale, 2) * (double) (((BitmapFactory.Options) optionsRef.q).outWidth * ((BitmapFactory.Options) optionsRef.q).outHeight) > 10000) {
                                    scale += 1.0;
                                }
                                // The sample size is one step below the loop's result: for
                                // example, 400x300 gives scale 4 and inSampleSize 3, while 100x100
                                // (exactly 10000) keeps scale 1 and inSampleSize 1.
                                double sampleSize = scale > 1 ? scale - 1.0 : scale;
                                // A new Options object is used so that the pixel decode does not
                                // keep inJustDecodeBounds set, which would yield no bitmap.
                                BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                                optionsRef.q = sampleOptions;
                                sampleOptions.inSampleSize = (int) sampleSize;
                                g.d("JobPreviewItemAdapter", "tag");
                            } catch (Throwable readError) {
                                c.c.d.g0.l0.d.i(stream, readError);
                                throw readError;
                            }
                            c.c.d.g0.l0.d.i(stream, null);
                            InputStream stream2 = contentResolver.openInputStream(uri);
                            try {
                                Bitmap decodeStream = BitmapFactory.decodeStream(stream2, null, (BitmapFactory.Options) optionsRef.q);
                                // A null result shows nothing and writes nothing.
                                if (decodeStream != null) {
                                    viewHolder.thumbnail.setImageBitmap(decodeStream);
                                    BufferedOutputStream bufferedOutputStream2 = new BufferedOutputStream(new FileOutputStream(imageFile));
                                    decodeStream.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream2);
                                    bufferedOutputStream2.flush();
                                    bufferedOutputStream2.close();
                                } else {
                                    g.d("FacesetImageItemAdapter", "tag");
                                }
                            } catch (Throwable decodeError) {
                                c.c.d.g0.l0.d.i(stream2, decodeError);
                                throw decodeError;
                            }
                            c.c.d.g0.l0.d.i(stream2, null);
                        } catch (Exception exception) {
                            viewHolder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                            exception.getMessage();
                            g.d("FacesetImageItemAdapter", "tag");
                        }
                    }
                }
            }
            // The click listener is replaced on every bind, so a recycled holder acts on its
            // current item.
            viewHolder.itemView.setOnClickListener(new FacesetSelectListener(this, facesetImageItem, viewHolder));
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        g.d(parent, "parent");
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.face_set_item, parent, false);
        g.c(itemView, "itemView");
        return new ViewHolder(itemView);
    }

    public FacesetImageAdapter(FacesetJob facesetJob, Context context, List<FacesetImageItem> facesetImageList) {
        super();
        g.d(facesetJob, "facesetJob");
        g.d(context, "context");
        g.d(facesetImageList, "facesetImageList");
        this.facesetJob = facesetJob;
        this.context = context;
        this.items = facesetImageList;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Rethrows any Throwable unwrapped; the erased generic cast lets checked exceptions leave
     * onBindViewHolder.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
