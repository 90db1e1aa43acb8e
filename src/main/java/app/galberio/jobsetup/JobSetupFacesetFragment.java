/*
 * Fragment where a job's faceset is chosen from a public list or the user's own list, both shown
 * in one three-column grid. It is built per signed-in user: every per-user Firestore path embeds
 * that user's r.q value. n0 starts on the public adapter, wires both FacesetSwitchListener buttons
 * and restores the job's saved faceset id and name through the two delegated properties. It then
 * registers a listener on the user's credit purchases and hands this fragment to listeners for the
 * public and user faceset paths. The purchases listener fills purchasedFacesetIds and flags
 * matching items in publicFacesets, which the adapters display.
 */
package app.galberio.jobsetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ViewIds;
import app.billing.JobHandler;
import app.faceset.FacesetItem;
import app.faceset.JobFacesetAdapter;

import c.c.d.q.g0.j0;
import c.c.d.y.w;
import c.c.d.y.x;
import c.c.d.y.y;

import com.zalnotor.dfstudio.R;
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class JobSetupFacesetFragment
  extends j.l.d.m_2
{
  /**
   * Index 0 describes the id property and index 1 the name property; each setter passes its
   * matching entry to its delegate.
   */
  public static final m.q.f[] delegatedProperties;
  public JobHandler jobHandler;
  /**
   * Lazily created map from view id to View, emptied in Z so views of an old view tree are not
   * handed out again.
   */
  public HashMap _$_findViewCache;
  public final FirebaseFirestore firestore;
  /**
   * Read once at construction, so constructing the fragment needs a signed-in user; its r.q value
   * goes into each per-user path.
   */
  public final c.c.d.q.q currentUser;
  public final ArrayList<String> purchasedFacesetIds;
  public final m.n.b selectedFaceSetIdDelegate;
  public final m.n.b selectedFaceSetNameDelegate;
  public final ArrayList<FacesetItem> publicFacesets;
  public final ArrayList<FacesetItem> userFacesets;
  public int facesetLimit;

  /**
   * Builds the two property descriptors once per class, from getter name and signature, in the
   * order the setters index them.
   */
  static
  {
    m.q.f[] properties = new m.q.f[2];
    m.m.c.j_2 idProperty = new m.m.c.j_2(JobSetupFacesetFragment.class, "selectedFaceSetId", "getSelectedFaceSetId()Ljava/lang/String;", 0);
    m.m.c.q.a(idProperty);
    properties[0] = idProperty;
    m.m.c.j_2 nameProperty = new m.m.c.j_2(JobSetupFacesetFragment.class, "selectedFaceSetName", "getSelectedFaceSetName()Ljava/lang/String;", 0);
    m.m.c.q.a(nameProperty);
    properties[1] = nameProperty;
    delegatedProperties = properties;
  }

  public JobSetupFacesetFragment()
  {
    FirebaseFirestore instance = FirebaseFirestore.b();
    this.firestore = instance;
    FirebaseAuth auth = FirebaseAuth.getInstance();
    this.currentUser = auth.f;
    this.firestore.a("/users/" + ((j0)this.currentUser).r.q + "/purchasesWithCredits");
    c.c.d.y.h usersCollection = this.firestore.a("/users");
    usersCollection.p(((j0)this.currentUser).r.q);
    // Receives the facesetId of each purchase whose processed field reads as true.
    this.purchasedFacesetIds = new ArrayList<>();
    // Both delegates start from the empty string; their change hooks write new values into
    // jobHandler.
    this.selectedFaceSetIdDelegate = new SelectedFaceSetIdProperty("", "", this);
    this.selectedFaceSetNameDelegate = new SelectedFaceSetNameProperty("", "", this);
    this.publicFacesets = new ArrayList<>();
    this.userFacesets = new ArrayList<>();
    this.facesetLimit = 20;
  }
  
  /**
   * Returns the cached view for an id, or else finds it under W and caches it. It returns null
   * without caching when W is null. A null find result is stored, but since get then returns null
   * it is looked up again next time.
   */
  public View findCachedView(int paramInt)
  {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }
    View localView = (View)this._$_findViewCache.get(paramInt);
    if (localView == null)
    {
      View rootView = this.W;
      if (rootView == null) {
        return null;
      }
      localView = rootView.findViewById(paramInt);
      this._$_findViewCache.put(paramInt, localView);
    }
    return localView;
  }
  
  @Override
  public void Z()
  {
    U = true;
    HashMap localHashMap = this._$_findViewCache;
    if (localHashMap != null) {
      // Emptying the cache here means a recreated view tree is searched afresh, not served from
      // old entries.
      localHashMap.clear();
    }
  }
  
  @Override
  public void n0(View paramView, Bundle paramBundle)
  {
    RecyclerView recycler = (RecyclerView)findCachedView(ViewIds.galberioJobPublicFacesetRecycler);
    recycler.setAdapter(new JobFacesetAdapter(true, this, this.publicFacesets));
    recycler = (RecyclerView)findCachedView(ViewIds.galberioJobPublicFacesetRecycler);
    // Three columns per row; the studio button is disabled below to show the public list is
    // active.
    recycler.setLayoutManager(new GridLayoutManager(v0(), 3));
    ((Button)findCachedView(ViewIds.galberioSwitchMyFacesets)).setOnClickListener(new FacesetSwitchListener(0, this));
    ((Button)findCachedView(ViewIds.galberioSwitchStudioFacesets)).setOnClickListener(new FacesetSwitchListener(1, this));
    Button studioButton = (Button)findCachedView(ViewIds.galberioSwitchStudioFacesets);
    studioButton.setEnabled(false);
    // holds the snapshot listener registration so that the listener can remove itself
    final Object[] registration = new Object[1];
    // The listener is registered on the user's purchasesWithCredits path with the pair item and
    // faceset, and its handle is stored so the callback can unregister itself.
    registration[0] = this.firestore.a("users/" + ((j0)this.currentUser).r.q + "/purchasesWithCredits").l("item", "faceset")
      .a(new c.c.d.y.l_2() {
        @Override
        public void a(Object paramObject, c.c.d.y.p error)
        {
          y snapshots = (y)paramObject;
          // On an error the callback returns and the registration is kept.
          if (error != null) {
            return;
          }
          // A null or empty snapshot skips the loop and reaches the removal at the end.
          if (snapshots != null && !snapshots.isEmpty())
          {
            Iterator<x> iterator = snapshots.iterator();
            boolean allProcessed = true;
            while (true)
            {
              // After the last document the method returns, so the removal at the end runs only
              // for a null or empty snapshot.
              if (!iterator.hasNext()) {
                return;
              }
              c.c.d.y.k_2 purchase = iterator.next();
              if (!purchase.a())
              {
                c.c.d.y.u listenerRegistration = (c.c.d.y.u)registration[0];
                if (listenerRegistration != null) {
                  listenerRegistration.remove();
                }
              }
              else if (Boolean.parseBoolean(String.valueOf(purchase.d("processed"))))
              {
                JobSetupFacesetFragment.this.purchasedFacesetIds.add(String.valueOf(purchase.d("facesetId")));
                // The purchase's facesetId is compared with every public item's id, so each
                // matching item, duplicates included, is flagged purchased.
                for (FacesetItem faceset : JobSetupFacesetFragment.this.publicFacesets)
                {
                  if (String.valueOf(purchase.d("facesetId")).equals(faceset.id))
                  {
                    faceset.purchased = true;
                    RecyclerView.e adapter = ((RecyclerView)JobSetupFacesetFragment.this.findCachedView(ViewIds.galberioJobPublicFacesetRecycler)).getAdapter();
                    adapter.a_5.b();
                  }
                }
              }
              else
              {
                // Once any purchase is unprocessed, allProcessed stays false for the rest of the
                // loop, and the removal below no longer runs.
                allProcessed = false;
              }
              // While every purchase so far is processed, the removal runs after each document;
              // later documents in the same snapshot are still handled.
              if (allProcessed)
              {
                c.c.d.y.u listenerRegistration = (c.c.d.y.u)registration[0];
                if (listenerRegistration != null) {
                  listenerRegistration.remove();
                }
              }
            }
          }
          c.c.d.y.u listenerRegistration = (c.c.d.y.u)registration[0];
          if (listenerRegistration != null) {
            listenerRegistration.remove();
          }
        }
      });
    // Restores the job's earlier choice. A null field becomes the string "null": the id hook
    // ignores it, and the name setter is skipped for it here.
    c.c.d.y.k_2 job = (c.c.d.y.k_2)this.jobHandler.getJobs().d();
    if (job != null)
    {
      setSelectedFaceSetId(String.valueOf(job.d("facesetId")));
      if (!"null".equals(String.valueOf(job.d("facesetName")))) {
        setSelectedFaceSetName(String.valueOf(job.d("facesetName")));
      }
    }
    // refresh public facesets
    w facesetsCollection = this.firestore.a("facesets");
    c.c.b.c.m.j_2<y> publicTask = facesetsCollection.c();
    // Each result listener is given this fragment; the user-faceset listener below is set up the
    // same way.
    PublicFacesetsListener publicListener = new PublicFacesetsListener<>(this);
    c.c.b.c.m.j0 publicTaskImpl = (c.c.b.c.m.j0)publicTask;
    publicTaskImpl.i(c.c.b.c.m.l_2.a, publicListener);
    // refresh user facesets
    w userFacesetsCollection = this.firestore.a("/users/" + ((j0)this.currentUser).r.q + "/facesets");
    c.c.b.c.m.j_2<y> userTask = userFacesetsCollection.c();
    UserFacesetsListener userListener = new UserFacesetsListener<>(this);
    c.c.b.c.m.j0 userTaskImpl = (c.c.b.c.m.j0)userTask;
    userTaskImpl.i(c.c.b.c.m.l_2.a, userListener);
  }

  public final void setSelectedFaceSetId(String paramString)
  {
    this.selectedFaceSetIdDelegate.a(this, delegatedProperties[0], paramString);
  }

  public final void setSelectedFaceSetName(String paramString)
  {
    this.selectedFaceSetNameDelegate.a(this, delegatedProperties[1], paramString);
  }
  
  @Override
  public View X(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    // jobHandler comes from the host cast to JobSetup. n0 and both property hooks dereference it,
    // so it must be set before they run.
    this.jobHandler = ((JobSetup)u0()).getJobHandler();
    return paramLayoutInflater.inflate(R.layout.deepfake_job_setup_faceset, paramViewGroup, false);
  }
}
