/*
 * Click handler for the upscale radio buttons of JobSetupUpscaleFragment, where mode picks the
 * value written to the fragment's jobHandler: 0 writes anime and 1 writes photo to jobMessage, and
 * 2 writes "2" and 3 writes "4" to jobVersion. The fragment matches the same strings when it
 * preselects buttons, so the two must agree.
 */
package app.galberio.jobsetup;

import android.view.View;

public final class UpscaleOptionListener
  implements View.OnClickListener
{
  public final int mode;
  public final Object fragment;

  public UpscaleOptionListener(int paramInt, Object paramObject)
  {
    this.mode = paramInt;
    this.fragment = paramObject;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    switch (this.mode)
    {
    // Mode 0 leaves the switch and writes anime after it.
    case 0:
      break;
    case 3: 
      JobSetupUpscaleFragment.getJobHandler((JobSetupUpscaleFragment)this.fragment).jobVersion.j("4");
      return;
    case 2: 
      JobSetupUpscaleFragment.getJobHandler((JobSetupUpscaleFragment)this.fragment).jobVersion.j("2");
      return;
    case 1: 
      JobSetupUpscaleFragment.getJobHandler((JobSetupUpscaleFragment)this.fragment).jobMessage.j("photo");
      return;
    default: 
      throw null;
    }
    JobSetupUpscaleFragment.getJobHandler((JobSetupUpscaleFragment)this.fragment).jobMessage.j("anime");
  }
}
