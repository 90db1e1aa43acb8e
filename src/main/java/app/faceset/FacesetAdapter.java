/*
 * Fills face_set_item rows from a list of FacesetItem, with isPublic choosing the name format and
 * the cover location. Each bind sets the id and name texts, clears the thumbnail tint, hides the
 * unlock button and attaches a FacesetEditClickListener that carries the bound item. When the
 * cache file filesDir/facesets/<id>/__cover.jpg exists, the cover is read from it. Otherwise a
 * placeholder is shown and a Firebase Storage download starts: FacesetCoverLoadListener shows and
 * caches the bytes, and FacesetCoverFailureListener handles failure. The cache file, stored as the
 * thumbnail's tag, is the state a bind shares with a download that finishes later.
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

import app.renrara.jobs.RenraraFragment;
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

/**
 * Extends the raw adapter type, so onBindViewHolder has to cast; the holders it is given come from
 * onCreateViewHolder below, which is why the cast holds.
 */
public final class FacesetAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Held by reference, not copied: getItemCount and each bind read it live, so callers must
     * notify the adapter after changing it.
     */
    public final List<FacesetItem> facesetList;

    /**
     * True shows the plain name, uses the shared /facesets/ storage path and makes thumbnail
     * clicks do nothing; false adds the extracted count, uses the per-user path and opens editing.
     */
    public final boolean isPublic;
    public final RenraraFragment navigation;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        FacesetViewHolder facesetViewHolder = (FacesetViewHolder)holder;
        Intrinsics.checkNotNullParameter(facesetViewHolder, "holder");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Intrinsics.checkNotNullExpressionValue(auth, "FirebaseAuth.getInstance()");
        // The user read here must be non-null on every bind, public lists included, where it is
        // not otherwise used; otherwise checkNotNull throws and the bind fails.
        FirebaseUser user = auth.f;
        Intrinsics.checkNotNull(user);
        Intrinsics.checkNotNullExpressionValue(user, "FirebaseAuth.getInstance().currentUser!!");
        FacesetItem faceset = facesetList.get(position);

        facesetViewHolder.idView.setText(faceset.getFacesetId());
        String nameText;
        TextView nameView;
        // Example: name "Set A" with extractedCount 12 shows "Set A" on public lists and "Set A
        // (12)" otherwise.
        if (this.isPublic) {
            nameView = facesetViewHolder.nameView;
            nameText = faceset.getFacesetName();
        } else {
            nameView = facesetViewHolder.nameView;
            StringBuilder nameBuilder = new StringBuilder();
            nameText = faceset.getFacesetName();
            nameBuilder.append(nameText).append(" (").append(faceset.getExtractedCount()).append(")");
            nameText = nameBuilder.toString();
        }

        nameView.setText(nameText);
        // Alpha 00 makes the tint fully transparent, so the thumbnail is not dimmed; the layout's
        // thumbnail needs a foreground drawable or this line throws.
        facesetViewHolder.thumbView.getForeground().setTint(Color.parseColor("#00000000"));
        // INVISIBLE keeps the button's layout space, unlike GONE, and the no-op listener makes a
        // tap on it do nothing.
        facesetViewHolder.unlockButton.setVisibility(View.INVISIBLE);
        facesetViewHolder.unlockButton.setOnClickListener(NoOpClickListener.instance);
        // A new listener on each bind carries the faceset now shown, so a recycled holder never
        // acts on its previous item.
        facesetViewHolder.thumbView.setOnClickListener(new FacesetEditClickListener(this, faceset));

        // mkdir creates only the last path level, so the facesets folder is made before the
        // per-faceset folder; both return values are ignored.
        File facesetsDir = new File(context.getFilesDir(), "facesets");
        if (!facesetsDir.exists()) {
            facesetsDir.mkdir();
        }
        File coverImagePath = new File(facesetsDir, faceset.getFacesetId());
        if(!coverImagePath.exists()) {
            coverImagePath.mkdir();
        }
        File coverImageFile = new File(coverImagePath, "__cover.jpg");

        // A cached cover is decoded synchronously on bind. An unreadable file makes decodeFile
        // return null, which clears the thumbnail. The tag lets a late download tell whether the
        // holder still shows this faceset.
        facesetViewHolder.thumbView.setTag(coverImageFile);
        // isFile is false both when nothing is cached and when the path is a folder; either case
        // falls through to the download.
        if (coverImageFile.isFile()) {
            String coverTag = "loadFacesets";
            String coverImageFilePath = coverImageFile.getAbsolutePath();
            Bitmap imageBitmap = BitmapFactory.decodeFile(coverImageFile.getAbsolutePath());

            facesetViewHolder.thumbView.setImageBitmap(imageBitmap);
        } else {
            // The placeholder stays if the download fails, because the failure listener does not
            // touch the view.
            facesetViewHolder.thumbView.setImageResource(R.drawable.studio_faceset_cover);
            FirebaseStorage getStorage = FirebaseStorage.c();
            Intrinsics.checkNotNullExpressionValue(getStorage, "FirebaseStorage.getInstance()");
            StorageReference reference = getStorage.e();

            StringBuilder coverPathBuilder = new StringBuilder();
            // Example for id abc: public gives /facesets/abc/__cover.jpg, and private gives
            // /users/, then the user's r.q value, then /facesets/abc/__cover.jpg. The private
            // branch needs the user to be a j0, or the cast throws.
            if (isPublic) {
                coverPathBuilder.append("/facesets/");
                coverPathBuilder.append(faceset.getFacesetId());
                coverPathBuilder.append("/__cover.jpg");
            } else {
                coverPathBuilder.append("/users/");
                coverPathBuilder.append(((j0)user).r.q);
                coverPathBuilder.append("/facesets/");
                coverPathBuilder.append(faceset.getFacesetId());
                coverPathBuilder.append("/__cover.jpg");
            }

            String coverPath = coverPathBuilder.toString();

            StorageReference facesetCoverImageRef = reference.a(coverPath);
            Intrinsics.checkNotNullExpressionValue(facesetCoverImageRef, "if (isPublic) {\n        …cover.jpg\")\n            }");

            String coverImageFilePath = coverImageFile.getAbsolutePath();
            String coverTag = "loadFacesets";

            c.c.b.c.m.j0 coverTask = (c.c.b.c.m.j0)facesetCoverImageRef.f(4194304L);
            // The listeners receive only the holder and cache file, or the reference and item, so
            // nothing else from this bind has to outlive it.
            coverTask.e(c.c.b.c.m.l_2.a, new FacesetCoverLoadListener<>(facesetViewHolder, coverImageFile));
            coverTask.g(c.c.b.c.m.l_2.a, new FacesetCoverFailureListener(facesetCoverImageRef, faceset));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's size parameters apply.
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.face_set_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(holderView, "itemView");
        return (RecyclerView.ViewHolder)(new FacesetAdapter.FacesetViewHolder(holderView));
    }

    public FacesetAdapter(boolean isPublic,
                          RenraraFragment navigation,
                          Context context,
                          List<FacesetItem> facesetList) {
        super();
        Intrinsics.checkNotNullParameter(navigation, "tabNavigationUpscaleSingleImage");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(facesetList, "facesetList");
        this.isPublic = isPublic;
        this.navigation = navigation;
        this.context = context;
        this.facesetList = facesetList;
    }

    @Override
    public int getItemCount() {
        return facesetList.size();
    }

    /**
     * Looks each child up once by id so binds avoid repeated searches; checkNotNullExpressionValue
     * throws at creation if the layout lacks one of them.
     */
    public static final class FacesetViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbView;
        public final TextView idView;
        public final TextView nameView;
        public final ImageView checkView;
        public final Button unlockButton;
        public final CardView borderView;

        public FacesetViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            Object child = view.findViewById(IdRegistry.idolThumb);
            Intrinsics.checkNotNullExpressionValue(child, "itemView.idolThumb");
            this.thumbView = (ImageView)child;
            child = view.findViewById(IdRegistry.idolId);
            Intrinsics.checkNotNullExpressionValue(child, "itemView.idolId");
            this.idView = (TextView)child;
            child = view.findViewById(IdRegistry.idolName);
            Intrinsics.checkNotNullExpressionValue(child, "itemView.idolName");
            this.nameView = (TextView)child;
            child = view.findViewById(IdRegistry.idolSelectedCheck);
            Intrinsics.checkNotNullExpressionValue(child, "itemView.idolSelectedCheck");
            this.checkView = (ImageView)child;
            child = view.findViewById(IdRegistry.idolUnlockButton);
            Intrinsics.checkNotNullExpressionValue(child, "itemView.idolUnlockButton");
            this.unlockButton = (Button)child;
            child = view.findViewById(IdRegistry.facesetImageBorder);
            Intrinsics.checkNotNullExpressionValue(child, "itemView.facesetImageBorder");
            this.borderView = (CardView)child;
        }
    }
}
