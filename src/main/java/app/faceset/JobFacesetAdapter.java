/*
 * Fills face_set_item rows for the job setup screen from a list of FacesetItem, showing which
 * facesets are usable and which are chosen. Each bind sets id and name, dims the thumbnail of an
 * item not usable in a job, colours the border of selected items, and attaches a
 * FacesetItemClickListener holding this adapter, the item and the holder. Covers use the same
 * filesDir/facesets/<id>/__cover.jpg cache file as FacesetAdapter, so a cover cached there is
 * reused here. Missing covers are downloaded from Firebase Storage and handed to
 * ThumbnailSaveListener, with FacesetLoadFailureListener on failure.
 */
package app.faceset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.galberio.jobsetup.JobSetupFacesetFragment;
import app.login.IdRegistry;

import c.c.d.q.g0.j0;

import com.zalnotor.dfstudio.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class JobFacesetAdapter extends RecyclerView.Adapter {

    /**
     * Supplies the context through viewCache() on every bind; this class uses it for nothing else.
     */
    public final JobSetupFacesetFragment jobSetupTab;

    public final boolean isPublic;

    public final List<FacesetItem> facesetList;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because the holders come from onCreateViewHolder below.
        JobFacesetViewHolder facesetViewHolder = (JobFacesetViewHolder)holder;

        Intrinsics.checkNotNullParameter(facesetViewHolder, "holder");

        FirebaseAuth getAuthentication = FirebaseAuth.getInstance();
        Intrinsics.checkNotNullExpressionValue(getAuthentication, "FirebaseAuth.getInstance()");

        // auth.f must be non-null on every bind, public lists included, or checkNotNull throws;
        // only the private storage path uses it.
        FirebaseUser auth = getAuthentication.f;
        Intrinsics.checkNotNull(auth);
        Intrinsics.checkNotNullExpressionValue(auth, "FirebaseAuth.getInstance().currentUser!!");

        FacesetItem faceset = (FacesetItem)facesetList.get(position);

        facesetViewHolder.idView.setText(faceset.getFacesetId());
        TextView nameView;
        String nameText;
        if (this.isPublic) {
            nameView = facesetViewHolder.nameView;
            nameText = faceset.getFacesetName();
        } else {
            nameView = facesetViewHolder.nameView;
            StringBuilder nameBuilder = new StringBuilder();
            nameText = faceset.getFacesetName();
            // Example: name "Set A" with 12 extracted images becomes "Set A (12)" on private
            // lists.
            nameBuilder.append(nameText).append(" (").append(faceset.getExtractedCount()).append(")");
            nameText = nameBuilder.toString();
        }

        nameView.setText(nameText);
        // #B2000000 is black at alpha 0xB2 (178 of 255, about 70%), which darkens unusable
        // facesets; usable ones get a fully transparent tint. Both branches set a value, so a
        // recycled holder never keeps the previous row's tint.
        if (!faceset.getUsableInJob()) {
            facesetViewHolder.thumbView.getForeground().setTint(Color.parseColor("#B2000000"));
        } else {
            facesetViewHolder.thumbView.getForeground().setTint(Color.parseColor("#00000000"));
        }

        // 4 is View.INVISIBLE: the button keeps its space, and the empty listener replaces any
        // earlier one.
        facesetViewHolder.unlockButton.setVisibility(4);
        facesetViewHolder.unlockButton.setOnClickListener(EmptyClickListener.instance);
        // #58B164 is an opaque green and #0058B164 is the same green at alpha 00, so only selected
        // rows show a coloured border; setting both cases resets recycled holders.
        if (faceset.getSelected()) {
            facesetViewHolder.borderView.setCardBackgroundColor(Color.parseColor("#58B164"));
        } else {
            facesetViewHolder.borderView.setCardBackgroundColor(Color.parseColor("#0058B164"));
        }

        // A new listener on each bind captures the current item and holder, so a recycled row acts
        // on what it now shows.
        facesetViewHolder.thumbView.setOnClickListener(new FacesetItemClickListener(this, true, faceset, facesetViewHolder));

        Context context = jobSetupTab.viewCache();
        Intrinsics.checkNotNullExpressionValue(context, "jobSetupTabFaceset.requireContext()");

        // The parent folder is made first because mkdir creates only one level; the return values
        // are ignored.
        File facesetsDir = new File(context.getFilesDir(), "facesets");
        if (!facesetsDir.exists()) {
            facesetsDir.mkdir();
        }

        File facesetId = new File(facesetsDir, faceset.getFacesetId());
        if (!facesetId.exists()) {
            facesetId.mkdir();
        }

        File destinationFile = new File(facesetId, "__cover.jpg");

        // A cached cover is decoded synchronously. An unreadable file yields null and clears the
        // thumbnail. The tag lets a late download tell whether the holder still shows this faceset.
        facesetViewHolder.thumbView.setTag(destinationFile);
        // isFile is false when nothing is cached or when the path is a folder; both cases lead to
        // the download.
        if (destinationFile.isFile()) {
            String coverTag = "loadFacesets";

            String destinationPath = destinationFile.getAbsolutePath();
            Bitmap bitmap = BitmapFactory.decodeFile(destinationFile.getAbsolutePath());
            facesetViewHolder.thumbView.setImageBitmap(bitmap);
        } else {
            // The placeholder is shown while the download runs.
            facesetViewHolder.thumbView.setImageResource(R.drawable.studio_faceset_cover);
            FirebaseStorage getStorage = FirebaseStorage.c();
            Intrinsics.checkNotNullExpressionValue(getStorage, "FirebaseStorage.getInstance()");

            StorageReference reference = getStorage.e();
            Intrinsics.checkNotNullExpressionValue(reference, "FirebaseStorage.getInstance().reference");

            StringBuilder coverPathBuilder = new StringBuilder();
            // Example for id abc: public lists fetch /facesets/abc/__cover.jpg, and private lists
            // fetch /users/, then the user's r.q value, then /facesets/abc/__cover.jpg. The
            // private branch casts the user to j0, which throws if it is another type.
            if (this.isPublic) {
                coverPathBuilder.append("/facesets/");
                coverPathBuilder.append(faceset.getFacesetId());
                coverPathBuilder.append("/__cover.jpg");
            } else {
                coverPathBuilder.append("/users/");
                coverPathBuilder.append(((j0)auth).r.q);
                coverPathBuilder.append("/facesets/");
                coverPathBuilder.append(faceset.getFacesetId());
                coverPathBuilder.append("/__cover.jpg");
            }

            StorageReference facesetCoverImageRef = reference.a(coverPathBuilder.toString());
            Intrinsics.checkNotNullExpressionValue(facesetCoverImageRef, "if (isPublic) {\n        …cover.jpg\")\n            }");

            String destinationPath = destinationFile.getAbsolutePath();
            String coverTag = "loadFacesets";

            // The completion listener gets the holder and destination file, and the failure
            // listener gets the reference and item, so the download needs nothing else from this
            // bind.
            c.c.b.c.m.j0 coverTask = (c.c.b.c.m.j0)facesetCoverImageRef.f(4194304L);
            coverTask.e(c.c.b.c.m.l_2.a, new ThumbnailSaveListener<>(facesetViewHolder, destinationFile));
            coverTask.g(c.c.b.c.m.l_2.a, new FacesetLoadFailureListener(facesetCoverImageRef, faceset));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches rows itself; passing parent still
        // applies the layout's size parameters.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.face_set_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(itemView, "itemView");
        return (RecyclerView.ViewHolder)(new JobFacesetAdapter.JobFacesetViewHolder(itemView));
    }

    public JobFacesetAdapter(boolean isPublic,
                             JobSetupFacesetFragment jobSetupTab,
                             List<FacesetItem> facesetList) {
        super();
        Intrinsics.checkNotNullParameter(jobSetupTab, "jobSetupTabFaceset");
        Intrinsics.checkNotNullParameter(facesetList, "facesetList");
        this.isPublic = isPublic;
        this.jobSetupTab = jobSetupTab;
        this.facesetList = facesetList;
    }

    @Override
    public int getItemCount() {
        return this.facesetList.size();
    }

    public static final class JobFacesetViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbView;
        public final TextView idView;
        public final TextView nameView;
        public final ImageView checkView;
        public final Button unlockButton;
        public final CardView borderView;

        /**
         * Resolves the six child views once per holder; checkNotNullExpressionValue throws here if
         * the inflated layout lacks one of the ids.
         */
        public JobFacesetViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            Object object = view.findViewById(IdRegistry.idolThumb);
            Intrinsics.checkNotNullExpressionValue(object, "itemView.idolThumb");
            this.thumbView = (ImageView)object;
            object = view.findViewById(IdRegistry.idolId);
            Intrinsics.checkNotNullExpressionValue(object, "itemView.idolId");
            this.idView = (TextView)object;
            object = view.findViewById(IdRegistry.idolName);
            Intrinsics.checkNotNullExpressionValue(object, "itemView.idolName");
            this.nameView = (TextView)object;
            object = view.findViewById(IdRegistry.idolSelectedCheck);
            Intrinsics.checkNotNullExpressionValue(object, "itemView.idolSelectedCheck");
            this.checkView = (ImageView)object;
            object = view.findViewById(IdRegistry.idolUnlockButton);
            Intrinsics.checkNotNullExpressionValue(object, "itemView.idolUnlockButton");
            this.unlockButton = (Button)object;
            object = view.findViewById(IdRegistry.facesetImageBorder);
            Intrinsics.checkNotNullExpressionValue(object, "itemView.facesetImageBorder");
            this.borderView = (CardView)object;
        }
    }
}
