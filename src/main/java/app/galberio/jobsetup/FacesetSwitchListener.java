/*
 * Click handler for the two list buttons on the faceset screen, where mode picks the branch. Mode
 * 1 enables the button looked up by galberioSwitchMyFacesets, disables the clicked button and
 * gives the recycler a new adapter over the fragment's publicFacesets. Mode 0 does the same with
 * the galberioSwitchStudioFacesets button and userFacesets. Both modes use the one recycler found
 * by galberioJobPublicFacesetRecycler, so switching lists only swaps its adapter.
 */
package app.galberio.jobsetup;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.ViewIds;
import app.faceset.JobFacesetAdapter;

public final class FacesetSwitchListener
  implements View.OnClickListener
{
  /**
   * 0 selects the user-faceset branch and 1 the public branch; any other value reaches the default
   * case.
   */
  public final int mode;
  /**
   * Every branch casts this to JobSetupFacesetFragment, so it must be one.
   */
  public final Object fragment;

  public FacesetSwitchListener(int paramInt, Object paramObject)
  {
    this.mode = paramInt;
    this.fragment = paramObject;
  }
  
  @Override
  public final void onClick(View paramView)
  {
    switch (this.mode)
    {
    // Mode 0 leaves the switch and runs the user-faceset code after it.
    case 0:
      break;
    case 1: 
      // show the studio (public) facesets
      Button myButton = (Button)((JobSetupFacesetFragment)this.fragment).findCachedView(ViewIds.galberioSwitchMyFacesets);
      myButton.setEnabled(true);
      // Disabling the clicked button stops it from rebuilding the list already shown, so the two
      // buttons act as a toggle.
      paramView.setEnabled(false);
      RecyclerView publicRecycler = (RecyclerView)((JobSetupFacesetFragment)this.fragment).findCachedView(ViewIds.galberioJobPublicFacesetRecycler);
      // The first argument is true for the public list; the user branch passes false.
      publicRecycler.setAdapter(new JobFacesetAdapter(true, (JobSetupFacesetFragment)this.fragment, ((JobSetupFacesetFragment)this.fragment).publicFacesets));
      publicRecycler = (RecyclerView)((JobSetupFacesetFragment)this.fragment).findCachedView(ViewIds.galberioJobPublicFacesetRecycler);
      RecyclerView.e publicAdapter = publicRecycler.getAdapter();
      publicAdapter.a_5.b();
      return;
    default: 
      throw null;
    }
    // show the user's own facesets
    Button studioButton = (Button)((JobSetupFacesetFragment)this.fragment).findCachedView(ViewIds.galberioSwitchStudioFacesets);
    studioButton.setEnabled(true);
    paramView.setEnabled(false);
    RecyclerView recycler = (RecyclerView)((JobSetupFacesetFragment)this.fragment).findCachedView(ViewIds.galberioJobPublicFacesetRecycler);
    recycler.setAdapter(new JobFacesetAdapter(false, (JobSetupFacesetFragment)this.fragment, ((JobSetupFacesetFragment)this.fragment).userFacesets));
    recycler = (RecyclerView)((JobSetupFacesetFragment)this.fragment).findCachedView(ViewIds.galberioJobPublicFacesetRecycler);
    RecyclerView.e adapter = recycler.getAdapter();
    adapter.a_5.b();
  }
}
