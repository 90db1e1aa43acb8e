/*
 * Success callback for the job document writes made by UploadCompleteListener. Mode 1 follows the
 * multiple-image write and mode 0 the single-video write, and both add one to the tab's upload
 * counter. Mode 0 also reads the path of the owner's file index.
 */
package app.galberio.jobsetup;

public final class UploadSuccessListener<TResult>
  implements c.c.b.c.m.g
{
  public final int mode;
  public final Object owner;

  public UploadSuccessListener(int paramInt, Object paramObject)
  {
    this.mode = paramInt;
    this.owner = paramObject;
  }
  
  @Override
  public final void a(Object paramObject)
  {
    switch (this.mode)
    {
    // Mode 0 leaves the switch and runs the single-video code after it.
    case 0:
      break;
    case 1: 
      // multiple images: job document updated
      UploadCompleteListener<?> listener = (UploadCompleteListener<?>)this.owner;
      // The final image completion does not raise the counter itself, so with 3 files it goes from
      // 3 to 4 here.
      JobSetupUploadTab.setUploadCount(listener.fragment, JobSetupUploadTab.getUploadCount2(listener.fragment) + 1);
      listener = (UploadCompleteListener<?>)this.owner;
      String str1 = listener.fragment.jobId;
      int i = listener.fragment.uploadFileUris.size();
      return;
    default: 
      throw null;
    }
    // single video: job document updated
    UploadCompleteListener<?> listener = (UploadCompleteListener<?>)this.owner;
    JobSetupUploadTab.setUploadCount(listener.fragment, JobSetupUploadTab.getUploadCount2(listener.fragment) + 1);
    listener = (UploadCompleteListener<?>)this.owner;
    String str3 = listener.fragment.jobId;
    String str4 = listener.fragment.uploadFileUris.get(listener.index);
  }
}
