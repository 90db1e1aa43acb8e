/*
 * Change hook for the faceset fragment's selected-id delegate: each new id is copied into the
 * fragment's jobHandler.jobLabel, except the string "null".
 */
package app.galberio.jobsetup;

import m.q.f;

public final class SelectedFaceSetIdProperty
  extends m.n.a
{
  public final Object initialValue;
  public final JobSetupFacesetFragment fragment;

  public SelectedFaceSetIdProperty(Object paramObject1, Object paramObject2, JobSetupFacesetFragment paramJobSetupFacesetFragment)
  {
    // The fragment passes the empty string as both arguments.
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
      // "null" is what String.valueOf gives for a null job field; skipping it leaves jobLabel
      // unchanged.
      if ("null".equals(newValue)) {
        return;
      }
      // If jobHandler is still null the exception is caught below, so a too-early write does not
      // propagate.
      this.fragment.jobHandler.jobLabel.j(newValue);
    }
    catch (Exception exception)
    {
      exception.getMessage();
    }
  }
}
