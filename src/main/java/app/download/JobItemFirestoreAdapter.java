/*
 * Binds each job record in a shared list to a card row: the status text and color, the type label,
 * which views show for each upload kind, and a thumbnail. The thumbnail comes from a local cache
 * file, from Firebase Storage into that cache, or from the device's content URI. Cache files live
 * under filesDir/jobs/<jobId> and filesDir/facesets/<facesetId>, and their remote copies sit under
 * /users/<uid>/jobs/... and /users/<uid>/facesets/.... The adapter shares state with the owning
 * JobsFragment: it writes the video download path, the row position and the downloadInProgress
 * flag there, and starts the document picker through it. Asynchronous follow-up work is handed to
 * listener objects that receive the adapter, the holder and the item.
 */
package app.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.renrara.jobs.JobsFragment;

import com.zalnotor.dfstudio.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Ref;

/**
 * Holds the caller's list by reference, so getItemCount and binding always read the list as it
 * currently stands; RecyclerView must still be told of changes through its notify calls.
 */
public final class JobItemFirestoreAdapter extends RecyclerView.Adapter<JobItemFirestoreAdapter.JobItemViewHolder> {
    public final List<JobItemFireStore> jobs;
    public final Context context;
    public final JobsFragment jobsFragment;
    /**
     * Read once when the adapter is created; when it is null, onBindViewHolder skips the whole
     * thumbnail, delete and button wiring block.
     */
    public final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    /**
     * Root reference; every remote path in this adapter is appended to it as a child, except in
     * downloadVideo, which builds its own root.
     */
    public final StorageReference storageRef = FirebaseStorage.getInstance().getReference();


    /**
     * Stores the three references as given; the list is assigned, not copied.
     */
    public JobItemFirestoreAdapter(JobsFragment tabNavigationJobs, Context context, List<JobItemFireStore> jobList) {
        this.jobsFragment = tabNavigationJobs;
        this.context = context;
        this.jobs = jobList;
    }

    // Below Android 10 the user picks the target document; otherwise the video is downloaded directly.
    public static final void downloadVideo(JobItemFirestoreAdapter adapter, JobItemViewHolder holder, JobItemFireStore curItem) {
        // Only the three single-video upload kinds do anything; any other uploadType returns
        // without effect.
        if (Objects.equals(curItem.uploadType, "singleVideo") || Objects.equals(curItem.uploadType, "singleVideoSmall")
                || Objects.equals(curItem.uploadType, "singleVideoLarge")) {
            // Below API 29 nothing is fetched here: the path and row position are written to the
            // fragment's fields and also put on the intent as extras. Then the create-document
            // picker is started with the fragment's createFileRequestCode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Parsing the bare directory name gives a relative URI, used only as the picker's
                // starting location.
                Uri pickerInitialUri = Uri.parse(Environment.DIRECTORY_DOWNLOADS);
                // For jobId "abc" the path is /users/<uid>/jobs/abc/abc.mp4; the suggested file
                // name on the next lines is abc.mp4.
                String storageRefString = "/users/" + (adapter.user != null ? adapter.user.getUid() : null) + "/jobs/"
                        + curItem.jobId + "/" + curItem.jobId + ".mp4";
                JobsFragment jobsFragment = adapter.jobsFragment;
                String fileName = curItem.jobId + ".mp4";
                int position = holder.e();
                jobsFragment.storageRefString = storageRefString;
                jobsFragment.downloadPosition = position;
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("video/mp4");
                intent.putExtra("storageRefString", storageRefString);
                intent.putExtra("position", position);
                intent.putExtra("android.intent.extra.TITLE", fileName);
                // The initial-location extra is only honoured from API 26, so it is added only
                // there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("android.provider.extra.INITIAL_URI", pickerInitialUri);
                }
                jobsFragment.startActivityForResult(intent, jobsFragment.createFileRequestCode);
            } else {
                // On API 29 and above the row's details button and thumbnail clicks are disabled
                // and the fragment flag is set before the async fetch starts; this method does not
                // re-enable them.
                holder.detailsButton.setEnabled(false);
                holder.thumbnail.setClickable(false);
                adapter.jobsFragment.downloadInProgress = true;
                Toast.makeText(adapter.context, "Download started!", Toast.LENGTH_SHORT).show();
                StorageReference downloadRef = FirebaseStorage.getInstance().getReference().child("/users/"
                        + (adapter.user != null ? adapter.user.getUid() : null) + "/jobs/" + curItem.jobId + "/"
                        + curItem.jobId + ".mp4");
                // Metadata is requested first. Two listeners are registered on that task on the
                // main thread: one built with the adapter, item, reference and holder, and one
                // built with the adapter alone.
                Task<StorageMetadata> metadataTask = downloadRef.getMetadata();
                metadataTask.i(TaskExecutors.MAIN_THREAD, new VideoMetadataListener<>(adapter, curItem, downloadRef, holder));
                metadataTask.g(TaskExecutors.MAIN_THREAD, new DownloadFailureListener(adapter));
            }
        }
    }

    @Override
    public JobItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new JobItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.job_item, parent, false));
    }

    @Override
    public void onBindViewHolder(JobItemViewHolder viewHolder, int position) {
        // The try exists only to turn the IOException from the local-file streams below into an
        // unchecked throw through rethrow.
        try {
            JobItemViewHolder holder = viewHolder;

            // position must be within jobs; an out-of-range index throws from List.get.
            final JobItemFireStore curItem = jobs.get(position);

            // 작업 기본 정보
            {
                holder.jobIdText.setText("JobID: " + curItem.jobId);
                // Hidden again on every bind because row views are recycled between items.
                holder.progressBar.setVisibility(View.INVISIBLE);

                // Switching on a String throws NullPointerException for a null jobStatus; a value
                // matching no case sets neither text nor color.
                switch (curItem.jobStatus) {
                    case "not_started": {
                        // Stored times are treated as seconds and multiplied by 1000 because Date
                        // takes milliseconds.
                        holder.statusText.setText("Created: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(curItem.createdTime * 1000)));
                        CardView cardView = holder.cardView;
                        cardView.setCardBackgroundColor(Color.parseColor("#1E1E1E"));
                        break;
                    }
                    case "queued": {
                        // 대기열에 등록된 상태
                        holder.statusText.setText("Queued: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(curItem.queuedTime * 1000)));
                        CardView cardView = holder.cardView;
                        cardView.setCardBackgroundColor(Color.parseColor("#FF9800"));
                        break;
                    }
                    case "started": {
                        // 작업 중인 상태
                        holder.statusText.setText("Started: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(curItem.startedTime * 1000)));
                        CardView cardView = holder.cardView;
                        cardView.setCardBackgroundColor(Color.parseColor("#58B164"));
                        break;
                    }
                    case "ended": {
                        // 작업 완료 상태
                        holder.statusText.setText("Completed: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(curItem.endedTime * 1000)));
                        CardView cardView = holder.cardView;
                        cardView.setCardBackgroundColor(Color.parseColor("#1E1E1E"));
                        break;
                    }
                    case "failed": {
                        // 에러 발생
                        holder.statusText.setText("Failed: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(curItem.endedTime * 1000)) + "\nError: " + curItem.errorMsg);
                        CardView cardView = holder.cardView;
                        cardView.setCardBackgroundColor(Color.parseColor("#FF4242"));
                        break;
                    }
                }

                // A jobType matching no case leaves typeText unchanged; facesetExtract also hides
                // the file name and both action buttons.
                switch (curItem.jobType) {
                    case "galberio": {
                        holder.typeText.setText("Galberio");
                        break;
                    }
                    case "upscale": {
                        holder.typeText.setText("Upscale AI");
                        break;
                    }
                    case "facesetExtract": {
                        holder.typeText.setText("Faceset");
                        holder.fileNameText.setVisibility(View.GONE);
                        holder.detailsButton.setVisibility(View.GONE);
                        holder.downloadButton.setVisibility(View.GONE);
                        break;
                    }
                }
                // Upload kind decides which count or name line shows. Images hide the download
                // button, videos hide the details button, and other kinds change nothing here.
                if (Objects.equals(curItem.uploadType, "singleImage")) {
                    holder.fileNameText.setText("1 Image for process");
                    holder.fileNameText.setVisibility(View.VISIBLE);

                    holder.fileCountText.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                } else if (Objects.equals(curItem.uploadType, "singleVideo") || Objects.equals(curItem.uploadType,
                        "singleVideoSmall") || Objects.equals(curItem.uploadType, "singleVideoLarge")) {
                    holder.fileNameText.setText("1 Video for process");
                    holder.fileNameText.setVisibility(View.VISIBLE);

                    holder.fileCountText.setVisibility(View.GONE);
                    holder.detailsButton.setVisibility(View.GONE);
                } else if (Objects.equals(curItem.uploadType, "multipleImage")) {
                    holder.fileCountText.setText(curItem.multipleImageCount + " Images for process");
                    holder.fileCountText.setVisibility(View.VISIBLE);

                    holder.fileNameText.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                }

                // Only an exactly empty name clears the line; any other value, null included, is
                // shown after the prefix.
                holder.facesetNameText.setText(Objects.equals(curItem.facesetName, "")
                        ? ""
                        : "Faceset Used: " + curItem.facesetName);
            }

            // Wrapped in a Ref so the same mutable slot can be handed to the thumbnail listener
            // and replaced after the bounds pass.
            final Ref.ObjectRef<BitmapFactory.Options> options = new Ref.ObjectRef<>();
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            options.element = boundsOptions;

            // With this flag a decode fills only outWidth and outHeight and returns no bitmap, so
            // the first pass over a file costs no pixel memory.
            options.element.inJustDecodeBounds = true;
            // create thumbnail
            if (this.user != null) {
                // UI 설정
                {
                    // Wired for every row with a signed-in user; the branches below decide whether
                    // the button is visible.
                    holder.deleteButton.setOnClickListener(new JobDeleteClickListener(this, holder, curItem));
                }

                // Checked before jobType, so a failed or unstarted faceset job also gets the
                // placeholder and no cover lookup.
                if (Objects.equals(curItem.jobStatus, "failed") || Objects.equals(curItem.jobStatus, "not_started")) {

                    if (Objects.equals(curItem.jobStatus, "not_started")) {
                        holder.fileNameText.setVisibility(View.INVISIBLE);
                        holder.fileCountText.setVisibility(View.INVISIBLE);
                    }

                    holder.downloadButton.setVisibility(View.INVISIBLE);
                    holder.detailsButton.setVisibility(View.INVISIBLE);
                    holder.deleteButton.setVisibility(View.VISIBLE);

                    // Each state gets its own constant listener: 1 here, 2 for faceset rows and 0
                    // for running rows.
                    holder.thumbnail.setOnClickListener(new ConstantClickListener(1));
                    holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);

                } else if (Objects.equals(curItem.jobType, "facesetExtract")) {
                    // Directories are created one level at a time, parent first, because mkdir
                    // does not create missing parents.
                    File facesetDir = new File(context.getFilesDir(), "facesets");
                    if (!facesetDir.exists()) {
                        facesetDir.mkdir();
                    }

                    File facesetIdDir = new File(facesetDir, curItem.facesetId);
                    if (!facesetIdDir.exists()) {
                        facesetIdDir.mkdir();
                    }

                    File coverImageLocalRef = new File(facesetIdDir, "__cover.jpg");
                    // Cached cover: the bounds pass runs, then a second decode with no options, so
                    // the cover is decoded at full resolution without sampling.
                    if (coverImageLocalRef.isFile()) {
                        try (FileInputStream boundsStream = new FileInputStream(coverImageLocalRef)) {
                            BitmapFactory.decodeStream(boundsStream, null, options.element);
                        }
                        Bitmap tempBitmap;
                        try (FileInputStream coverStream = new FileInputStream(coverImageLocalRef)) {
                            tempBitmap = BitmapFactory.decodeStream(coverStream);
                        }
                        holder.thumbnail.setImageBitmap(tempBitmap);
                    } else {
                        // Not cached: the cover is fetched as bytes with a 4 MiB cap (1024 × 1024
                        // × 4 = 4,194,304 bytes), and a larger object makes the task fail. The
                        // listener is handed the local cover file along with the holder.
                        final StorageReference storageRef = this.storageRef.child("/users/" + user.getUid() + "/facesets/" + curItem.facesetId + "/__cover.jpg");
                        final long imageMaxSize = 1024 * 1024 * 4;

                        Task<byte[]> coverTask = storageRef.getBytes(imageMaxSize);
                        coverTask.e(TaskExecutors.MAIN_THREAD, new ImageDownloadListener2<>(holder, coverImageLocalRef));
                        coverTask.g(TaskExecutors.MAIN_THREAD, new FacesetLoadFailureListener(storageRef, curItem));
                    }

                    // Delete is shown for finished faceset jobs and hidden while they are still
                    // running.
                    if (Objects.equals(curItem.jobStatus, "ended") || Objects.equals(curItem.jobStatus, "failed")) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteButton.setVisibility(View.INVISIBLE);
                    }

                    holder.thumbnail.setOnClickListener(new ConstantClickListener(2));

                } else if (Objects.equals(curItem.jobStatus, "ended")) {
                    // 서버에서 다운 받아 로컬에 있어야 하는 파일 위치
                    final Ref.ObjectRef<Bitmap> tempBitmap = new Ref.ObjectRef<>();
                    tempBitmap.element = null;

                    // The finished job's cache directory is filesDir/jobs/<jobId>, created on
                    // demand like the faceset one.
                    File jobsDir = new File(context.getFilesDir(), "jobs");
                    if (!jobsDir.exists()) {
                        jobsDir.mkdir();
                    }

                    File jobIdDir = new File(jobsDir, curItem.jobId);
                    if (!jobIdDir.exists()) {
                        jobIdDir.mkdir();
                    }

                    Ref.ObjectRef<File> tempLocalRef = new Ref.ObjectRef<>();
                    tempLocalRef.element = null;
                    // Local cache name by upload kind; for jobId "abc": abc.jpg, preview.jpg or
                    // abc0.jpg. Any other kind leaves the file null and shows the placeholder.
                    if (Objects.equals(curItem.uploadType, "singleImage")) {
                        tempLocalRef.element = new File(jobIdDir, curItem.jobId + ".jpg");
                    } else if (Objects.equals(curItem.uploadType, "singleVideo") || Objects.equals(curItem.uploadType, "singleVideoSmall") || Objects.equals(curItem.uploadType, "singleVideoLarge")) {
                        tempLocalRef.element = new File(jobIdDir, "preview.jpg");
                    } else if (Objects.equals(curItem.uploadType, "multipleImage")) {
                        tempLocalRef.element = new File(jobIdDir, curItem.jobId + "0.jpg");
                    }

                    if (tempLocalRef.element != null) {
                        if (tempLocalRef.element.isFile()) {
                            try (FileInputStream boundsStream = new FileInputStream(tempLocalRef.element)) {
                                BitmapFactory.decodeStream(boundsStream, null, options.element);
                            }
                            double ratio = 1.0;
                            double maxResizeWidth = 150.0;
                            // 이 숫자보다 크면 보다 작게 리사이즈해서 써야 함
                            while ((options.element.outWidth * options.element.outHeight) * (1 / Math.pow(ratio, 2)) > (maxResizeWidth * maxResizeWidth)) {
                                ratio++;
                            }
                            // A fresh Options is needed because the old one still has
                            // inJustDecodeBounds set and would return no bitmap.
                            options.element = new BitmapFactory.Options();
                            // The decoder only samples by powers of two and rounds down, so a
                            // ratio of 7 decodes at a quarter of each side.
                            options.element.inSampleSize = (int) ratio;
                            Bitmap resizedBitmap;
                            try (FileInputStream sampledStream = new FileInputStream(tempLocalRef.element)) {
                                resizedBitmap = BitmapFactory.decodeStream(sampledStream, null, options.element);
                            }
                            tempBitmap.element = resizedBitmap;
                            // If the bitmap cannot be shown, for example when the decode returned
                            // null, the placeholder is used instead.
                            try {
                                holder.thumbnail.setImageBitmap(tempBitmap.element);
                            } catch (Exception e) {
                                holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                            }

                        } else {
                            // Only single-image and video jobs have a remote preview path;
                            // multipleImage ends with a null reference and the placeholder.
                            StorageReference ref = null;
                            if (Objects.equals(curItem.uploadType, "singleImage")) {
                                ref = this.storageRef.child("/users/" + this.user.getUid() + "/jobs/" + curItem.jobId + "/" + curItem.jobId + ".jpg");
                            } else if (Objects.equals(curItem.uploadType, "singleVideo") || Objects.equals(curItem.uploadType, "singleVideoSmall") || Objects.equals(curItem.uploadType, "singleVideoLarge")) {
                                ref = this.storageRef.child("/users/" + this.user.getUid() + "/jobs/" + curItem.jobId + "/preview.jpg");
                            }
                            StorageReference previewRef = ref;

                            if (previewRef != null) {
                                // Downloads straight into the cache file, so the next bind of this
                                // job finds it through isFile and skips the network.
                                final Uri previewUri = Uri.fromFile(tempLocalRef.element);
                                final FileDownloadTask previewTask = previewRef.getFile(previewUri);

                                // The listener receives the file and options slots, the same
                                // 22,500-pixel limit used in the loop above, the bitmap slot and
                                // the holder.
                                previewTask.t(new ThumbnailLoadListener<>(this, tempLocalRef, options, 22500, tempBitmap, holder));
                            } else {
                                holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                            }

                        }
                    } else {
                        holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                    }

                    // Both thumbnail and download use the same listener class, told apart by the
                    // first argument; variant 1 takes the holder before the item.
                    holder.thumbnail.setOnClickListener(new JobPreviewClickListener(0, this, curItem, holder));
                    // Finished videos offer download instead of details; all other finished kinds
                    // offer details.
                    if (Objects.equals(curItem.uploadType, "singleVideo") || Objects.equals(curItem.uploadType, "singleVideoSmall") || Objects.equals(curItem.uploadType, "singleVideoLarge")) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.detailsButton.setVisibility(View.GONE);
                        holder.downloadButton.setOnClickListener(new JobPreviewClickListener(1, this, holder, curItem));
                    } else {
                        holder.detailsButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.detailsButton.setOnClickListener(new PreviewClickListener(this, curItem));
                    }
                    holder.deleteButton.setVisibility(View.VISIBLE);

                } else {
                    {
                        // Queued and started jobs: no actions, and clicks go to the constant
                        // listener 0.
                        holder.thumbnail.setOnClickListener(new ConstantClickListener(0));
                        holder.downloadButton.setVisibility(View.INVISIBLE);
                        holder.detailsButton.setVisibility(View.INVISIBLE);
                        holder.deleteButton.setVisibility(View.INVISIBLE);

                    }

                    // ContentResolver.loadThumbnail exists only from API 29, so older versions
                    // always show the placeholder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 and above: thumbnail from the content:// URI on the device
                        String fileUriString = "";
                        // multipleImage and other kinds keep the empty path and fall through to
                        // the placeholder.
                        if (Objects.equals(curItem.uploadType, "singleImage")) {
                            fileUriString = curItem.sourceImageUserDevicePath;
                        } else if (Objects.equals(curItem.uploadType, "singleVideo") || Objects.equals(curItem.uploadType,
                                "singleVideoSmall") || Objects.equals(curItem.uploadType, "singleVideoLarge")) {
                            fileUriString = curItem.sourceVideoUserDevicePath;
                        }

                        try {
                            final ContentResolver contentResolver = this.context.getContentResolver();
                            // An empty path means no device source is known, and the placeholder
                            // is shown.
                            if (!Objects.equals(fileUriString, "")) {
                                Uri fileUri = Uri.parse(fileUriString);
                                // The size is a hint for the thumbnail's bounds. An unreadable or
                                // missing URI throws, and the catch below shows the placeholder.
                                Bitmap thumbnail = contentResolver.loadThumbnail(fileUri, new Size(100, 100), null);
                                holder.thumbnail.setImageBitmap(thumbnail);
                            } else {
                                holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                            }

                        } catch (Exception ex) {
                            holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                        }

                    } else {
                        holder.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                    }
                }
            }
        } catch (IOException e) {
            // Lets a local-file IOException escape as it is, even though onBindViewHolder declares
            // no checked exceptions.
            throw rethrow(e);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's current size on each call.
        return jobs.size();
    }

    // Rethrows a checked exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks each row view up once when the holder is created so binding does not search the layout
     * again; an id missing from job_item leaves its field null.
     */
    public static final class JobItemViewHolder extends RecyclerView.ViewHolder {
        public final CardView cardView;
        public final ImageView thumbnail;
        public final TextView jobIdText;
        public final TextView statusText;
        public final TextView typeText;
        /**
         * Looked up here, but onBindViewHolder never sets it.
         */
        public final TextView uploadTypeText;
        public final TextView fileCountText;
        public final TextView fileNameText;
        public final TextView facesetNameText;
        public final ImageButton detailsButton;
        public final ImageButton downloadButton;
        public final Button deleteButton;
        public final ProgressBar progressBar;

        public JobItemViewHolder(View itemView) {
            super(itemView);

            CardView cardView = (CardView) itemView.findViewById(R.id.jobItemCardBorder);
            this.cardView = cardView;

            ImageView image_view = (ImageView) itemView.findViewById(R.id.image_view);
            this.thumbnail = image_view;

            TextView jobItemJobId = (TextView) itemView.findViewById(R.id.jobItemJobId);
            this.jobIdText = jobItemJobId;

            TextView jobItemJobStatus = (TextView) itemView.findViewById(R.id.jobItemJobStatus);
            this.statusText = jobItemJobStatus;

            TextView jobItemJobType = (TextView) itemView.findViewById(R.id.jobItemJobType);
            this.typeText = jobItemJobType;

            TextView jobItemUploadType = (TextView) itemView.findViewById(R.id.jobItemUploadType);
            this.uploadTypeText = jobItemUploadType;

            TextView jobItemFileCount = (TextView) itemView.findViewById(R.id.jobItemFileCount);
            this.fileCountText = jobItemFileCount;

            TextView jobItemFileName = (TextView) itemView.findViewById(R.id.jobItemFileName);
            this.fileNameText = jobItemFileName;

            TextView jobItemFaceSetName = (TextView) itemView.findViewById(R.id.jobItemFaceSetName);
            this.facesetNameText = jobItemFaceSetName;

            ImageButton buttonJobDetails = (ImageButton) itemView.findViewById(R.id.buttonJobDetails);
            this.detailsButton = buttonJobDetails;

            ImageButton buttonJobDownload = (ImageButton) itemView.findViewById(R.id.buttonJobDownload);
            this.downloadButton = buttonJobDownload;

            Button buttonJobDelete = (Button) itemView.findViewById(R.id.buttonJobDelete);
            this.deleteButton = buttonJobDelete;

            // Hidden on every bind; nothing in this adapter makes it visible again.
            ProgressBar jobListDownloadProgressBar = (ProgressBar) itemView.findViewById(R.id.jobListDownloadProgressBar);
            this.progressBar = jobListDownloadProgressBar;
        }
    }
}
