/*
 * Binds each JobPreviewItem to a preview row that shows the job's result image and a download
 * button. Image jobs are shown from a local copy under filesDir/jobs/jobId when one exists.
 * Otherwise the bytes are fetched from cloud storage at /users/uid/jobs/jobId/fileName and handed
 * to BitmapDownloadListener, which caches them to that same file. Each row's download button gets
 * a DownloadClickListener built from the same names, and the image view's tag holds the expected
 * file name so late downloads for recycled rows are dropped.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;
import java.util.List;
import java.util.Objects;

public final class JobPreviewItemAdapter extends RecyclerView.Adapter<JobPreviewItemAdapter.ViewHolder> {
    /**
     * Popup passed to DownloadClickListener, which uses it to start the save-location picker on
     * older Android versions.
     */
    public final JobSingleImagePreviewPopUp previewPopUp;
    public final Context context;
    public final List<JobPreviewItem> jobList;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JobPreviewItem jobItem = this.jobList.get(position);
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        String jobId = jobItem.jobId;
        // Binding needs a signed-in user; with none, this throws NullPointerException.
        Objects.requireNonNull(firebaseUser);
        String uid = firebaseUser.getUid();
        String uploadType = jobItem.uploadType;
        // File names by upload type, for jobId abc at position 2: multipleImage gives abc2.jpg,
        // singleImage gives abc.jpg, and anything else gives abc.mp4.
        String fileName = Objects.equals(uploadType, "multipleImage") ? jobId + position + ".jpg" : (Objects.equals(uploadType, "singleImage") ? jobId + ".jpg" : jobId + ".mp4");

        // The button stays hidden until an image is on screen, and rebinding a recycled holder
        // hides it again.
        holder.getResultDownload().setVisibility(View.INVISIBLE);
        // The tag marks which file this holder currently expects; the download callback compares
        // against it.
        holder.getResultImage().setTag(fileName);

        // The holder is shared with BitmapDownloadListener, which puts its own Options into it.
        final ObjectRef<Options> options = new ObjectRef();
        options.element = new Options();
        ((Options)options.element).inJustDecodeBounds = true;
        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference downloadRef = storage.getReference().child("/users/" + uid + "/jobs/" + jobId + "/" + fileName);
        (holder.getResultDownload()).setOnClickListener(
                new DownloadClickListener(
                        this,jobItem,fileName,uploadType,uid,jobId,holder));

        // Only image jobs change visibility here; for other upload types the containers keep
        // whatever state the holder already had, and no image is loaded.
        if ( Objects.equals(uploadType, "singleImage") || Objects.equals(uploadType, "multipleImage")) {
            holder.getRelativeVideoWrapper().setVisibility(View.GONE);
            holder.getSourceImageContainer().setVisibility(View.GONE);
            holder.getResultImageContainer().setVisibility(View.VISIBLE);
            // Directories are made one level at a time, as in DownloadClickListener, because mkdir
            // does not create missing parents.
            final File jobsDir = new File(this.getContext().getFilesDir(), "jobs");
            if (!jobsDir.exists()) {
                jobsDir.mkdir();
            }
            File jobDir = new File(jobsDir, jobItem.jobId);
            if (!jobDir.exists()) {
                jobDir.mkdir();
            }
            final File file = new File(jobDir, fileName);

            if (file.isFile()) {
                options.element = new Options();
                ((Options)options.element).inJustDecodeBounds = true;
                file.getAbsolutePath();
                // With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
                // outHeight.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), (Options) options.element);

                // sample factor: one less than the smallest one that brings the image under 600000 pixels
                double multiplier;
                // Same selection as BitmapDownloadListener with a fixed limit of 600000. A 1600 x
                // 1200 image of 1920000 pixels gives 480000 at factor 2, so the loop stops at 2
                // and the step below lowers it to 1, decoding at full size.
                for(multiplier = 1.0D; 1.0D / Math.pow(multiplier, (double)
                        2) * (double)(((Options) options.element).outWidth * ((Options) options.element).outHeight)
                        > 600000.0D; multiplier += 1.0D) {
                }

                if (multiplier > 1.0D) {
                    --multiplier;
                }

                int imageWidth = ((Options)options.element).outWidth;
                int imageHeight = ((Options)options.element).outHeight;
                // A fresh Options is needed so the second decode returns pixels, sampled by the
                // factor above.
                options.element = new Options();
                ((Options)options.element).inSampleSize = (int)multiplier;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), (Options) options.element);

                (holder.getResultImage()).setImageBitmap(bitmap);
                holder.getResultDownload().setVisibility(View.VISIBLE);
            } else {
                int maxImagePixels = 600000;
                int maxImageBytes = 10485760; // 10 MiB used for download limit
                // Clears any bitmap left from the row this holder showed before.
                holder.getResultImage().setImageDrawable(null);

                // getBytes fails the task if the object exceeds the limit, and
                // BitmapDownloadListener ignores failed tasks, so the row stays blank with the
                // button hidden.
                Task<byte[]> downloadTask = downloadRef.getBytes(maxImageBytes);
                final BitmapDownloadListener listener = new BitmapDownloadListener(file,options,maxImagePixels,holder);
                // Results are delivered on the main thread because the listener updates views.
                downloadTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(Task<byte[]> task) {
                        // If the holder was rebound during the download, its tag names a different
                        // file and this result is dropped: no image lands in the wrong row, and
                        // the file is not cached.
                        if (fileName.equals(holder.getResultImage().getTag())) {
                            listener.onComplete(task);
                        }
                    }
                });
            }
        }

        holder.getResultFileName().setText(fileName);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated without attaching, because RecyclerView attaches them itself.
        View view = (LayoutInflater.from(parent.getContext())).inflate(R.layout.job_preview_item, parent, false);
        return new ViewHolder(view);
    }

    public final JobSingleImagePreviewPopUp getPreviewPopUp() {
        return this.previewPopUp;
    }

    public final Context getContext() {
        return this.context;
    }

    public final List<JobPreviewItem> getJobList() {
        return this.jobList;
    }

    public JobPreviewItemAdapter(JobSingleImagePreviewPopUp jobSingleImagePreviewPopUp, Context context, List<JobPreviewItem> jobList) {
        super();

        this.previewPopUp = jobSingleImagePreviewPopUp;
        this.context = context;
        this.jobList = jobList;
    }

    @Override
    public int getItemCount() {
        // The row count follows the live list passed to the constructor.
        return this.jobList.size();
    }

    /**
     * Looks up every row view once at creation, so binding does not search the view hierarchy
     * again.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final ConstraintLayout sourceImageContainer;
        public final ConstraintLayout resultImageContainer;
        public final ImageView resultImage;
        public final ImageView sourceImage;
        public final TextView resultImageTitle;
        public final TextView sourceFileName;
        public final TextView resultFileName;
        public final RelativeLayout relativeVideoWrapper;
        public final VideoView videoView;
        public final FloatingActionButton resultDownload;

        public final ConstraintLayout getSourceImageContainer() {
            return sourceImageContainer;
        }

        public final ConstraintLayout getResultImageContainer() {
            return resultImageContainer;
        }

        public final ImageView getResultImage() {
            return resultImage;
        }

        public final ImageView getSourceImage() {
            return sourceImage;
        }

        public final TextView getResultImageTitle() {
            return resultImageTitle;
        }

        public final TextView getSourceFileName() {
            return sourceFileName;
        }

        public final TextView getResultFileName() {
            return resultFileName;
        }

        public final RelativeLayout getRelativeVideoWrapper() {
            return relativeVideoWrapper;
        }

        public final VideoView getVideoView() {
            return videoView;
        }

        public final FloatingActionButton getResultDownload() {
            return resultDownload;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            View view = itemView.findViewById(R.id.sourceImageContainer);
            sourceImageContainer = (ConstraintLayout)view;
            view = itemView.findViewById(R.id.resultImageContainer);
            resultImageContainer = (ConstraintLayout)view;
            view = itemView.findViewById(R.id.resultImage);
            resultImage = (ImageView)view;
            view = itemView.findViewById(R.id.sourceImage);
            sourceImage = (ImageView)view;
            view = itemView.findViewById(R.id.resultImageTitle);
            resultImageTitle = (TextView)view;
            view = itemView.findViewById(R.id.sourceFileName);
            sourceFileName = (TextView)view;
            view = itemView.findViewById(R.id.resultFileName);
            resultFileName = (TextView)view;
            view = itemView.findViewById(R.id.relativeVideoWrapper);
            relativeVideoWrapper = (RelativeLayout)view;
            view = itemView.findViewById(R.id.videoView);
            videoView = (VideoView)view;
            view = itemView.findViewById(R.id.resultDownload);
            resultDownload = (FloatingActionButton)view;

        }
    }
}
