/*
 * Connects to the in-app billing service in the com.android.vending package, queries three fixed
 * in-app SKU ids and the user's purchases, and mirrors the signed-in user's Firestore credits into
 * the holder returned by getCredits. create, tagged for ON_CREATE, builds the client and binds the
 * service, and a setup result with code 0 reaching b starts querySkuDetails and queryPurchases.
 * SKU details arrive in c; purchases, from queryPurchases or the update callback a, go through
 * processPurchases, which sends each one to PurchaseValidationCoroutine, writes it under
 * users/<uid>/purchases and posts the list to purchasesLiveData. destroy, tagged for ON_DESTROY,
 * unbinds and marks the client closed; create must run before destroy, queryPurchases or
 * querySkuDetails.
 */
package app.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import app.util.Outlines;

import c.b.a.a.j_2;
import c.b.a.a.k_2;
import c.b.a.a.m_2;
import c.b.a.a.o_2;
import c.b.a.a.s;
import c.b.a.a.t;
import c.b.a.a.v;
import c.b.a.a.w;
import c.b.a.a.x;
import c.b.a.a.y;
import c.c.d.q.g0.j0;
import c.c.d.q.q;
import c.c.d.y.l_2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import j.o.p;
import j.o.r;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import n.a.p0;

public final class BillingManager implements c.b.a.a.i_2, c.b.a.a.c_2, k_2 {
    public static final Companion Companion = new Companion(null);
    /**
     * Shared instance, written only inside getInstance's synchronized block; volatile so that
     * getInstance's unlocked first read sees a fully built object.
     */
    public static volatile BillingManager instance;
    /**
     * Set by create; destroy, queryPurchases and querySkuDetails call m.m.c.g.g and then throw
     * null while it is still unset.
     */
    public c.b.a.a.a billingClient;
    public final Application application;
    public final m.b creditsLiveData;
    public final p<Map<String, j_2>> detailsLiveData;
    /**
     * Accumulates details by SKU across answers and is cleared only when a code-0 answer has a
     * null list; PurchaseConsumeListener reads product titles from it.
     */
    public final HashMap<String, j_2> skuDetailsMap;
    /**
     * Can be given null when a purchase query yields no list.
     */
    public final p<List<c.b.a.a.h>> purchasesLiveData;

    public static final class Companion {
        public Companion(m.m.c.e marker) {
        }

        /**
         * Double-checked locking: once the instance exists, the unlocked read skips the lock, and
         * the second read under the lock stops two first callers from each building one. Later
         * calls ignore their application argument.
         */
        public final BillingManager getInstance(Application application) {
            m.m.c.g.d(application, "app");
            BillingManager billingManager = BillingManager.instance;
            if (billingManager == null) {
                synchronized (this) {
                    billingManager = BillingManager.instance;
                    if (billingManager == null) {
                        billingManager = new BillingManager(application, null);
                        BillingManager.instance = billingManager;
                    }
                }
            }
            return billingManager;
        }
    }

    public BillingManager(Application application, m.m.c.e marker) {
        this.application = application;
        this.creditsLiveData = c.c.d.g0.l0.d.b0(CreditsLiveDataFactory.INSTANCE);
        this.purchasesLiveData = new p<>();
        this.detailsLiveData = new p<>();
        this.skuDetailsMap = new HashMap<>();
    }

    @Override
    public void b(c.b.a.a.e billingResult) {
        m.m.c.g.d(billingResult, "billingResult");
        // Setup callback: only result code 0 does anything, and every other code is just
        // tag-checked, including the failure results that create passes in.
        int i = billingResult.a;
        m.m.c.g.c(billingResult.b, "billingResult.debugMessage");
        m.m.c.g.d("BillingLifecycle", "tag");
        if (i == 0) {
            // Both queries need billingClient, which create assigns before building the service
            // connection that can report here.
            querySkuDetails();
            queryPurchases();
            FirebaseAuth auth = FirebaseAuth.getInstance();
            m.m.c.g.c(auth, "FirebaseAuth.getInstance()");
            q user = auth.f;
            // With nobody signed in, no listener is registered and the credits holder keeps its
            // last value.
            if (user != null) {
                // Keeps the credits in sync with the user's document
                FirebaseFirestore.b().a("users").p(((j0) user).r.q).a(new l_2() {
                    @Override
                    public void a(Object obj, c.c.d.y.p error) {
                        c.c.d.y.k_2 snapshot = (c.c.d.y.k_2) obj;
                        // On a listener error the credits holder is left unchanged.
                        if (error != null) {
                            m.m.c.g.d("BillingLifecycle", "tag");
                            return;
                        }
                        // A credits field stored as the number 300 becomes "300" and posts 300. A
                        // missing field or a null snapshot gives "null", and 300.0 gives "300.0";
                        // both make parseInt throw, so 0 is posted instead.
                        Object credits = snapshot != null ? snapshot.d("credits") : null;
                        try {
                            BillingManager.this.getCredits().j(Integer.parseInt(String.valueOf(credits)));
                        } catch (Exception e) {
                            m.m.c.g.d("BillingLifecycle", "tag");
                            BillingManager.this.getCredits().j(0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void c(c.b.a.a.e billingResult, List<j_2> list) {
        m.m.c.g.d(billingResult, "billingResult");
        // SKU details callback; querySkuDetails also calls it directly with a null list when no
        // request could be submitted.
        int i = billingResult.a;
        m.m.c.g.c(billingResult.b, "billingResult.debugMessage");
        if (i == 0) {
            m.m.c.g.d("BillingLifecycle", "tag");
            if (list == null) {
                m.m.c.g.d("BillingLifecycle", "tag");
                // On code 0, a null list replaces the posted value with m.j.d.q and drops every
                // cached detail.
                this.detailsLiveData.j((Map) m.j.d.q);
                this.skuDetailsMap.clear();
            } else {
                p<Map<String, j_2>> liveData = this.detailsLiveData;
                // The posted map is rebuilt on each call and holds only this answer's SKUs, while
                // skuDetailsMap also keeps SKUs from earlier answers. A duplicate SKU keeps its
                // later entry in both maps.
                HashMap<String, j_2> hashMap = new HashMap<>();
                for (j_2 skuDetails : list) {
                    hashMap.put(skuDetails.b(), skuDetails);
                    HashMap<String, j_2> detailsMap = this.skuDetailsMap;
                    String sku = skuDetails.b();
                    m.m.c.g.c(sku, "details.sku");
                    detailsMap.put(sku, skuDetails);
                }
                hashMap.size();
                m.m.c.g.d("BillingLifecycle", "tag");
                liveData.j(hashMap);
            }
        } else if (i == 1 || i == 2 || i == 3 || i == 4 || i == 5 || i == 6 || i == 7 || i == 8 || i == -2 || i == -1) {
            m.m.c.g.d("BillingLifecycle", "tag");
        }
    }

    @r(j.o.e.a.ON_CREATE)
    public final void create() {
        try {
            m.m.c.g.d("BillingLifecycle", "tag");
            Context applicationContext = this.application.getApplicationContext();
            if (applicationContext != null) {
                c.b.a.a.a client = new c.b.a.a.b(null, applicationContext, this);
                m.m.c.g.c(client, "BillingClient.newBuilder\u2026ons.\n            .build()");
                this.billingClient = client;
                if (!client.a()) {
                    m.m.c.g.d("BillingLifecycle", "tag");
                    c.b.a.a.a billingClient2 = this.billingClient;
                    if (billingClient2 == null) {
                        m.m.c.g.g("billingClient");
                        throw null;
                    }
                    // Starts the connection to the billing service
                    c.b.a.a.b billingClientImpl = (c.b.a.a.b) billingClient2;
                    c.b.a.a.e result;
                    if (billingClientImpl.a()) {
                        c.c.b.c.h.l.a.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                        result = t.i;
                    } else {
                        // As the log texts state, state 1 means a connection is already in
                        // progress and state 3 means the client was closed. Each of these returns
                        // its own result to b instead of binding again.
                        int state = billingClientImpl.a_5;
                        if (state == 1) {
                            c.c.b.c.h.l.a.b("BillingClient",
                                    "Client is already in the process of connecting to billing service.");
                            result = t.c;
                        } else if (state == 3) {
                            c.c.b.c.h.l.a.b("BillingClient",
                                    "Client was already closed and can't be reused. Please create another instance.");
                            result = t.j;
                        } else {
                            // Set to 1 before binding so that an overlapping call takes the
                            // in-progress branch; it is reset to 0 below when binding can't start.
                            billingClientImpl.a_5 = 1;
                            x broadcastManager = billingClientImpl.d;
                            w receiverHolder = broadcastManager.b;
                            Context receiverContext = broadcastManager.a_5;
                            IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                            // The flag keeps the purchases-updated receiver from being registered
                            // twice on the same holder.
                            if (!receiverHolder.b) {
                                receiverContext.registerReceiver(receiverHolder.c_4.b, filter);
                                receiverHolder.b = true;
                            }
                            c.c.b.c.h.l.a.a("BillingClient", "Starting in-app billing setup.");
                            billingClientImpl.g = new s(billingClientImpl, this);
                            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                            intent.setPackage("com.android.vending");
                            // Only the first service resolved for the bind action is tried, and it
                            // must belong to com.android.vending and have a class name.
                            List<ResolveInfo> services = billingClientImpl.e.getPackageManager().queryIntentServices(intent, 0);
                            if (services != null && !services.isEmpty()) {
                                ServiceInfo serviceInfo = services.get(0).serviceInfo;
                                if (serviceInfo != null) {
                                    String packageName = serviceInfo.packageName;
                                    String name = serviceInfo.name;
                                    String message;
                                    if ("com.android.vending".equals(packageName) && name != null) {
                                        ComponentName componentName = new ComponentName(packageName, name);
                                        Intent bindIntent = new Intent(intent);
                                        bindIntent.setComponent(componentName);
                                        bindIntent.putExtra("playBillingLibraryVersion", billingClientImpl.b);
                                        // A successful bind returns without calling b, so this
                                        // method reports no result for that attempt.
                                        if (billingClientImpl.e.bindService(bindIntent, billingClientImpl.g, 1)) {
                                            c.c.b.c.h.l.a.a("BillingClient", "Service was bonded successfully.");
                                            return;
                                        }
                                        message = "Connection to Billing service is blocked.";
                                    } else {
                                        message = "The device doesn't have valid Play Store.";
                                    }
                                    c.c.b.c.h.l.a.b("BillingClient", message);
                                }
                            }
                            // Reached when no service resolves, the match is invalid or
                            // bindService refuses. State 0 lets a later attempt start over, and
                            // t.b is handed to b.
                            billingClientImpl.a_5 = 0;
                            c.c.b.c.h.l.a.a("BillingClient", "Billing service unavailable on device.");
                            result = t.b;
                        }
                    }
                    b(result);
                }
            } else {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
        } catch (Throwable th) {
            // Any Throwable, checked ones included, leaves through sneakyThrow unchanged and
            // unwrapped.
            throw sneakyThrow(th);
        }
    }

    @r(j.o.e.a.ON_DESTROY)
    public final void destroy() {
        m.m.c.g.d("BillingLifecycle", "tag");
        c.b.a.a.a billingClient2 = this.billingClient;
        if (billingClient2 == null) {
            m.m.c.g.g("billingClient");
            throw null;
        }
        if (billingClient2.a()) {
            m.m.c.g.d("BillingLifecycle", "tag");
            c.b.a.a.a billingClient3 = this.billingClient;
            if (billingClient3 == null) {
                m.m.c.g.g("billingClient");
                throw null;
            }
            // Ends the billing service connection
            c.b.a.a.b billingClientImpl = (c.b.a.a.b) billingClient3;
            try {
                billingClientImpl.d.a();
                s serviceConnection = billingClientImpl.g;
                if (serviceConnection != null) {
                    // The connection object's c_4 is cleared and its b flag set under its own a_5
                    // lock, before the unbind below.
                    synchronized (serviceConnection.a_5) {
                        serviceConnection.c_4 = null;
                        serviceConnection.b = true;
                    }
                }
                // Unbinds only when both g and f exist and then drops g; f is dropped either way.
                if (billingClientImpl.g != null && billingClientImpl.f != null) {
                    c.c.b.c.h.l.a.a("BillingClient", "Unbinding from service.");
                    billingClientImpl.e.unbindService(billingClientImpl.g);
                    billingClientImpl.g = null;
                }
                billingClientImpl.f = null;
                ExecutorService executorService = billingClientImpl.r;
                if (executorService != null) {
                    executorService.shutdownNow();
                    billingClientImpl.r = null;
                }
            } catch (Exception e) {
                String valueOf = String.valueOf(e);
                StringBuilder sb2 = new StringBuilder(valueOf.length() + 48);
                sb2.append("There was an exception while ending connection: ");
                sb2.append(valueOf);
                c.c.b.c.h.l.a.b("BillingClient", sb2.toString());
            } finally {
                billingClientImpl.a_5 = 3;
            }
        }
    }

    @Override
    public void d() {
        m.m.c.g.d("BillingLifecycle", "tag");
    }

    @Override
    public void a(c.b.a.a.e billingResult, List<c.b.a.a.h> list) {
        m.m.c.g.d(billingResult, "billingResult");
        int i = billingResult.a;
        m.m.c.g.c(billingResult.b, "billingResult.debugMessage");
        m.m.c.g.d("BillingLifecycle", "tag");
        if (i == 0) {
            if (list == null) {
                m.m.c.g.d("BillingLifecycle", "tag");
                processPurchases(null);
                return;
            }
            processPurchases(list);
        } else if (i == 1) {
            m.m.c.g.d("BillingLifecycle", "tag");
        } else if (i == 5) {
            m.m.c.g.d("BillingLifecycle", "tag");
        } else if (i == 7) {
            m.m.c.g.d("BillingLifecycle", "tag");
        }
    }

    /**
     * Runs for every list reported, so a purchase that is reported again is sent for validation
     * and written again.
     */
    public final void processPurchases(List<? extends c.b.a.a.h> list) {
        Outlines.newBuilder("processPurchases: ").append(list != null ? Integer.valueOf(list.size()) : null)
                .append(" purchase(s)").toString();
        m.m.c.g.d("BillingLifecycle", "tag");
        if (list != null) {
            for (c.b.a.a.h next : list) {
                // A purchase whose JSON lacks purchaseState defaults to 1 and is handled. One with
                // purchaseState 4 is skipped here but still appears in the list posted below.
                if ((next.c.optInt("purchaseState", 1) != 4 ? 1 : 2) == 1) {
                    // This map is both the validation payload and the Firestore document body;
                    // isDeviceRooted comes from c.c.d.s.j.g.j_2.l applied to the application.
                    HashMap hashMap = new HashMap();
                    String sku = next.b();
                    m.m.c.g.c(sku, "purchase.sku");
                    hashMap.put("sku", sku);
                    String optString = next.c.optString("orderId");
                    m.m.c.g.c(optString, "purchase.orderId");
                    hashMap.put("orderId", optString);
                    String token = next.a();
                    m.m.c.g.c(token, "purchase.purchaseToken");
                    hashMap.put("purchaseToken", token);
                    hashMap.put("purchaseTime", Long.valueOf(next.c.optLong("purchaseTime")));
                    String optString2 = next.c.optString("packageName");
                    m.m.c.g.c(optString2, "purchase.packageName");
                    hashMap.put("packageName", optString2);
                    hashMap.put("isDeviceRooted", c.c.d.s.j.g.j_2.l(this.application));
                    // Validation is launched before the Firestore write and apart from it, so it
                    // runs even when no user is signed in.
                    c.c.d.g0.l0.d.a0(p0.q, null, null, new PurchaseValidationCoroutine(this, hashMap, null), 3, null);
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    m.m.c.g.c(auth, "FirebaseAuth.getInstance()");
                    q user = auth.f;
                    if (user != null) {
                        FirebaseFirestore firestore = FirebaseFirestore.b();
                        m.m.c.g.c(firestore, "FirebaseFirestore.getInstance()");
                        // The document path is users/<uid>/purchases/<purchaseToken>, so the same
                        // token always addresses the same document.
                        c.c.b.c.m.j_2<Void> task = Outlines.collectionAt(new StringBuilder().append("users/"), ((j0) user).r.q,
                                "/purchases", firestore, "firebaseFirestore.collec\u2026baseUser.uid}/purchases\")")
                                .p(next.a()).g(hashMap);
                        DocAddedListener docAddedListener = DocAddedListener.INSTANCE;
                        c.c.b.c.m.j0 taskImpl = (c.c.b.c.m.j0) task;
                        if (taskImpl == null) {
                            throw null;
                        }
                        // DocAddedListener receives the write task's outcome on executor
                        // c.c.b.c.m.l_2.a.
                        taskImpl.e(c.c.b.c.m.l_2.a, docAddedListener);
                    }
                }
            }
        }
        // The list is posted unfiltered after the loop, and it is null when no list came back.
        this.purchasesLiveData.j((List<c.b.a.a.h>) list);
        if (list != null) {
            for (c.b.a.a.h purchase : list) {
                purchase.c();
            }
            m.m.c.g.d("BillingLifecycle", "tag");
        }
    }

    public final void queryPurchases() {
        c.b.a.a.a billingClient2 = this.billingClient;
        if (billingClient2 == null) {
            m.m.c.g.g("billingClient");
            throw null;
        } else if (!billingClient2.a()) {
            m.m.c.g.d("BillingLifecycle", "tag");
        }
        m.m.c.g.d("BillingLifecycle", "tag");
        c.b.a.a.a billingClient3 = this.billingClient;
        String str = "inapp";
        if (billingClient3 != null) {
            c.b.a.a.b billingClientImpl = (c.b.a.a.b) billingClient3;
            c.b.a.a.h.a purchasesResult;
            if (!billingClientImpl.a()) {
                purchasesResult = new c.b.a.a.h.a(t.j, null);
            } else if (TextUtils.isEmpty(str)) {
                c.c.b.c.h.l.a.b("BillingClient", "Please provide a valid SKU type.");
                purchasesResult = new c.b.a.a.h.a(t.e, null);
            } else {
                // The query is submitted through d and this thread blocks for up to 5000 ms. A
                // timeout or cancellation yields t.k and any other failure yields t.h, each
                // without a list.
                Future future = billingClientImpl.d(new m_2(billingClientImpl, str), 5000L, null);
                try {
                    purchasesResult = (c.b.a.a.h.a) future.get(5000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException | CancellationException e) {
                    purchasesResult = new c.b.a.a.h.a(t.k, null);
                } catch (Exception e) {
                    purchasesResult = new c.b.a.a.h.a(t.h, null);
                }
            }
            m.m.c.g.c(purchasesResult, "billingClient.queryPurch\u2026lingClient.SkuType.INAPP)");
            // Every failure path carries a null list, so processPurchases(null) posts null to
            // purchasesLiveData; the result code is not inspected.
            List<c.b.a.a.h> list = purchasesResult.a;
            if (list == null) {
                m.m.c.g.d("BillingLifecycle", "tag");
                processPurchases(null);
                return;
            }
            processPurchases(list);
            return;
        }
        m.m.c.g.g("billingClient");
        throw null;
    }

    public final void querySkuDetails() {
        // Requests details for three fixed in-app SKU ids, and the answer is meant for c; the
        // submitted o_2 task is given this as its listener.
        m.m.c.g.d("BillingLifecycle", "tag");
        List skuList = m.j.a.a(new String[]{"dfstudio_credits_100", "dfstudio_credits_300", "dfstudio_credits_1000"});
        ArrayList arrayList = new ArrayList(skuList);
        m.m.c.g.d("BillingLifecycle", "tag");
        c.b.a.a.a billingClient2 = this.billingClient;
        String str = "inapp";
        if (billingClient2 != null) {
            c.b.a.a.e billingResult;
            c.b.a.a.b billingClientImpl = (c.b.a.a.b) billingClient2;
            if (!billingClientImpl.a()) {
                billingResult = t.j;
            } else if (TextUtils.isEmpty(str)) {
                c.c.b.c.h.l.a.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
                billingResult = t.e;
            } else {
                ArrayList arrayList2 = new ArrayList();
                // An empty SKU id aborts the whole request with IllegalArgumentException before
                // anything is submitted.
                for (String str2 : (List<String>) arrayList) {
                    if (!TextUtils.isEmpty(str2)) {
                        arrayList2.add(new v(str2));
                    } else {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                }
                // The task gets a 30000 ms limit and y(this). A non-null Future means it was
                // submitted, and the method returns without calling c.
                if (((Future) billingClientImpl.d(new o_2(billingClientImpl, str, arrayList2, this), 30000L, new y(this))) != null) {
                    return;
                }
                // A null Future means submission failed; billingClientImpl.c() supplies the result
                // that is passed to c with a null list.
                billingResult = billingClientImpl.c();
            }
            c(billingResult, null);
            return;
        }
        m.m.c.g.g("billingClient");
        throw null;
    }

    /**
     * Returns the holder created through CreditsLiveDataFactory in the constructor; the Firestore
     * listener registered in b posts credits into it.
     */
    public final p<Integer> getCredits() {
        return (p) this.creditsLiveData.getValue();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
