/*
 * Fragment for a job's upscale options: a type (anime or photo) and a scale (2 or 4), each shown
 * as a pair of radio buttons. n0 reads the job's saved upscaleType and upscaleScale, checks the
 * matching buttons and writes the values into jobHandler's jobMessage and jobVersion. It then
 * attaches an UpscaleOptionListener to each button, so that clicks write the same two fields. A
 * saved value other than the listed strings leaves both buttons of its pair unchecked and the
 * handler field unchanged.
 */
package app.galberio.jobsetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.ViewIds;
import app.billing.JobHandler;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;

import java.util.HashMap;

public final class JobSetupUpscaleFragment
  extends j.l.d.m_2
{
  /**
   * Set in X from the host; UpscaleOptionListener reads it through getJobHandler.
   */
  public JobHandler jobHandler;
  public HashMap _$_findViewCache;
  
  /**
   * Same caching as in the faceset fragment: looks the view up under W once, and returns null when
   * W is null.
   */
  public View findCachedView(int paramInt)
  {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }
    View view = (View)this._$_findViewCache.get(paramInt);
    if (view == null)
    {
      View localView = this.W;
      if (localView == null) {
        return null;
      }
      view = localView.findViewById(paramInt);
      this._$_findViewCache.put(paramInt, view);
    }
    return view;
  }
  
  @Override
  public void Z()
  {
    U = true;
    HashMap localHashMap = this._$_findViewCache;
    if (localHashMap != null) {
      localHashMap.clear();
    }
  }
  
  @Override
  public void n0(View paramView, Bundle paramBundle)
  {
    // With no job, no button is pre-checked and the handler keeps its current values.
    c.c.d.y.k_2 job = (c.c.d.y.k_2)this.jobHandler.getJobs().d();
    if (job != null)
    {
      // A null field becomes the string "null", which matches no case.
      String upscaleType = String.valueOf(job.d("upscaleType"));
      switch (upscaleType)
      {
      case "anime":
        RadioButton animeButton = (RadioButton)findCachedView(ViewIds.radioAnime);
        animeButton.setChecked(true);
        this.jobHandler.jobMessage.j("anime");
        break;
      case "photo":
        RadioButton photoButton = (RadioButton)findCachedView(ViewIds.radioPhoto);
        photoButton.setChecked(true);
        this.jobHandler.jobMessage.j("photo");
        break;
      }
      String upscaleScale = String.valueOf(job.d("upscaleScale"));
      switch (upscaleScale)
      {
      // The match is on text, so a stored 4 matches only if String.valueOf gives "4"; a value of
      // 4.0 gives "4.0" and matches neither case.
      case "4":
        RadioButton button4x = (RadioButton)findCachedView(ViewIds.radio4x);
        button4x.setChecked(true);
        this.jobHandler.jobVersion.j("4");
        break;
      // "2", like "4", checks the button and writes jobVersion.
      case "2":
        RadioButton button2x = (RadioButton)findCachedView(ViewIds.radio2x);
        button2x.setChecked(true);
        this.jobHandler.jobVersion.j("2");
        break;
      }
    }
    String scale = this.jobHandler.jobVersion.d();
    String type = this.jobHandler.jobMessage.d();
    ((RadioButton)findCachedView(ViewIds.radioAnime)).setOnClickListener(new UpscaleOptionListener(0, this));
    ((RadioButton)findCachedView(ViewIds.radioPhoto)).setOnClickListener(new UpscaleOptionListener(1, this));
    ((RadioButton)findCachedView(ViewIds.radio2x)).setOnClickListener(new UpscaleOptionListener(2, this));
    ((RadioButton)findCachedView(ViewIds.radio4x)).setOnClickListener(new UpscaleOptionListener(3, this));
  }

  /**
   * Static access to jobHandler for UpscaleOptionListener.
   */
  public static final JobHandler getJobHandler(JobSetupUpscaleFragment paramFragment)
  {
    return paramFragment.jobHandler;
  }
  
  @Override
  public View X(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    this.jobHandler = ((JobSetup)u0()).getJobHandler();
    return paramLayoutInflater.inflate(R.layout.deepfake_job_setup_upscale, paramViewGroup, false);
  }
}
