/*
 * Change hook for the faceset fragment's selected-name delegate: each new name goes to
 * jobHandler.jobDetail and to the idolSelected text view. Unlike the id hook it does not skip
 * "null"; the fragment checks for it before calling the setter.
 */
package app.galberio.jobsetup;

import android.widget.TextView;

import app.ViewIds;

import m.q.f;

public final class SelectedFaceSetNameProperty
  extends m.n.a
{
  public final Object initialValue;
  public final JobSetupFacesetFragment fragment;

  public SelectedFaceSetNameProperty(Object paramObject1, Object paramObject2, JobSetupFacesetFragment paramJobSetupFacesetFragment)
  {
    super(paramObject2);
    this.initialValue = paramObject1;
    this.fragment = paramJobSetupFacesetFragment;
  }
  
  @Override
  public void c(f paramf, Object paramObject1, Object paramObject2)
  {
    String newValue = (String)paramObject2;
    String oldValue = (String)paramObject1;
    try
    {
      // jobDetail is written first, so if the view lookup returns null the handler still holds the
      // name and the exception is caught below.
      this.fragment.jobHandler.jobDetail.j(newValue);
      TextView selectedView = (TextView)this.fragment.findCachedView(ViewIds.idolSelected);
      selectedView.setText(newValue);
    }
    catch (Exception exception)
    {
      exception.getMessage();
    }
  }
}
