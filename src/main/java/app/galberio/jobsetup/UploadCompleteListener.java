/*
 * Completion callback for one file upload of JobSetupUploadTab. A failed task sets upload state
 * 804 on the tab. On success, the three single-video types write the device path of file index and
 * the handler's videoName into the job document. For multipleImage, each completion until the
 * counter reaches the file count adds one to the counter and shows progress; the one that finds
 * them equal writes multipleImageCount and the whole path list. Each document write gets an
 * UploadFailureListener and an UploadSuccessListener of the matching mode: 0 for video, 1 for
 * images.
 */
package app.galberio.jobsetup;

import android.widget.TextView;

import app.ViewIds;

import c.c.b.c.m.j0;
import c.c.d.g0.k0;

public final class UploadCompleteListener<TResult>
  implements c.c.b.c.m.e<k0.b>
{
  public final JobSetupUploadTab fragment;
  /**
   * Position in uploadFileUris of the file this upload belongs to; read only on the video branch.
   */
  public final int index;

  public UploadCompleteListener(JobSetupUploadTab paramJobSetupUploadTab, int paramInt)
  {
    this.fragment = paramJobSetupUploadTab;
    this.index = paramInt;
  }
  
  @Override
  public final void a(c.c.b.c.m.j_2<k0.b> paramTask)
  {
    if (!paramTask.r())
    {
      JobSetupUploadTab.updateUploadState(this.fragment, 804);
      Exception exception = paramTask.m();
      if (exception != null) {
        exception.getMessage();
      }
    }
    else
    {
      // The three video types share one branch; any type that is neither these nor multipleImage
      // ends with no write.
      if (!"singleVideo".equals(this.fragment.uploadType) && !"singleVideoSmall".equals(this.fragment.uploadType)
          && !"singleVideoLarge".equals(this.fragment.uploadType))
      {
        if (!"multipleImage".equals(this.fragment.uploadType)) {
          return;
        }
        // The counter is compared with the file count before it is raised. With 3 files, a
        // completion that sees 2 shows "Uploading 2 of 3..." and sets 3, and the next completion
        // writes the document.
        if (JobSetupUploadTab.getUploadCount2(this.fragment) != this.fragment.uploadFileUris.size())
        {
          // Status text is set only when W is non-null; the counter still advances either way.
          if (this.fragment.W != null)
          {
            TextView statusView = (TextView)this.fragment.findCachedView(ViewIds.textViewUploadStatus);
            statusView.setText("Uploading " + JobSetupUploadTab.getUploadCount2(this.fragment) + " of " + this.fragment.uploadFileUris.size() + "...");
          }
          JobSetupUploadTab.setUploadCount(this.fragment, JobSetupUploadTab.getUploadCount2(this.fragment) + 1);
          return;
        }
        if (this.fragment.W != null)
        {
          TextView statusView = (TextView)this.fragment.findCachedView(ViewIds.textViewUploadStatus);
          statusView.setText(this.fragment.uploadFileUris.size() + " Upload(s) successful!");
        }
        c.c.b.c.m.j_2<Void> update = this.fragment.jobsCollection.p(this.fragment.jobId)
          .h("multipleImageCount", this.fragment.uploadFileUris.size(), "sourceMultipleImageUserDevicePath", this.fragment.uploadFileUris);
        UploadFailureListener failureListener = new UploadFailureListener(1, this);
        j0 task = (j0)update;
        task.g(c.c.b.c.m.l_2.a, failureListener);
        UploadSuccessListener<Void> successListener = new UploadSuccessListener<>(1, this);
        task.i(c.c.b.c.m.l_2.a, successListener);
      }
      else
      {
        // videoName is read from the handler when the upload completes, not when it started.
        c.c.b.c.m.j_2<Void> update = this.fragment.jobsCollection.p(this.fragment.jobId)
          .h("sourceVideoUserDevicePath", this.fragment.uploadFileUris.get(this.index), "videoName", JobSetupUploadTab.getJobHandler(this.fragment).videoName.d());
        UploadFailureListener failureListener = new UploadFailureListener(0, this);
        j0 task = (j0)update;
        task.g(c.c.b.c.m.l_2.a, failureListener);
        UploadSuccessListener<Void> successListener = new UploadSuccessListener<>(0, this);
        task.i(c.c.b.c.m.l_2.a, successListener);
      }
    }
  }
}
