/*
 * Failure callback for the job document writes made by UploadCompleteListener. Mode 0 follows the
 * single-video write and mode 1 the multiple-image write, and both reload the upload tab of the
 * owning listener's fragment.
 */
package app.galberio.jobsetup;

public final class UploadFailureListener
  implements c.c.b.c.m.f
{
  public final int mode;
  /**
   * Cast to UploadCompleteListener in both modes, so it must be one.
   */
  public final Object owner;

  public UploadFailureListener(int paramInt, Object paramObject)
  {
    this.mode = paramInt;
    this.owner = paramObject;
  }
  
  @Override
  public final void b(Exception paramException)
  {
    switch (this.mode)
    {
    case 0:
      break;
    case 1: 
      paramException.getMessage();
      JobSetupUploadTab.triggerReload(((UploadCompleteListener<?>)this.owner).fragment);
      return;
    default: 
      throw null;
    }
    paramException.getMessage();
    JobSetupUploadTab.triggerReload(((UploadCompleteListener<?>)this.owner).fragment);
  }
}
