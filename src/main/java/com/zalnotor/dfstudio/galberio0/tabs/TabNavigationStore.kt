/*
 * Inflates the jobs layout, checks that its required child views are present, and connects the
 * screen to a shared V3Billing and to the signed-in user's Firestore document. onCreateView
 * builds the JobsBinding, so any code that reads binding must run after it. onViewCreated starts
 * the billing connection, observes purchase updates and product details for as long as the view
 * exists, and attaches a snapshot listener to the user document for credit changes. onResume
 * starts the connection again whenever the fragment returns to the foreground.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import app.auth.DispatchLambda
import app.auth.LiveDataObserver
import app.galberio.FacesetItemBinding
import bindings.JobsBinding
import com.android.billingclient.api.ProductDetails
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio1.V3Billing
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class TabNavigationStore : Fragment() {
    /**
     * Assigned only in onCreateView after every required view is found, so reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var binding: JobsBinding

    val logTag = "TabNavigationStore"

    val mapOne = hashMapOf<String, ProductDetails>()
    val mapTwo = hashMapOf<String, FacesetItemBinding>()
    val mapThree = hashMapOf<String, ListenerRegistration>()
    /**
     * Scoped to the hosting activity, so every fragment of that activity shares this
     * V3Billing and its LiveData.
     */
    val viewModelLazy: V3Billing by activityViewModels()

    /**
     * Evaluated when the fragment is constructed, and the non-null assertion throws
     * NullPointerException if no user is signed in, so the fragment may be created only after
     * sign-in.
     */
    val currentUser = FirebaseAuth.getInstance().currentUser!!
    /**
     * Refers to users/<uid> for the signed-in user, and the credit listener attached in
     * onViewCreated watches it.
     */
    val userDocument: DocumentReference = FirebaseFirestore
        .getInstance()
        .collection("users")
        .document(currentUser.uid)


    override fun onCreate(savedInst: Bundle?) {
        super.onCreate(savedInst)
        // Ensure the hosting Activity is a StudioMasterActivity
        try {
            val activity = this.activity as StudioMasterActivity
        } catch (e: Exception) {
            // Not hosted by a StudioMasterActivity; nothing else to do
        }
    }


    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInst: Bundle?): View {
        val view = inflater.inflate(R.layout.jobs, parent, false)
        // Look up the required child views; the id of the first missing one is reported
        var missingId = 2131296498
        if (ViewBindings.findChildViewById<ConstraintLayout>(view, 2131296498) != null) {
            missingId = 2131296958
            if (ViewBindings.findChildViewById<ImageView>(view, 2131296958) != null) {
                // The cast requires the inflated root to be a ConstraintLayout, and that root
                // becomes the fragment's view.
                val root = view as ConstraintLayout
                missingId = 2131297221
                if (ViewBindings.findChildViewById<ScrollView>(view, 2131297221) != null) {
                    missingId = 2131297301
                    if (ViewBindings.findChildViewById<Button>(view, 2131297301) != null) {
                        missingId = 2131297303
                        val layout = ViewBindings.findChildViewById<LinearLayout>(view, 2131297303)
                        if (layout != null) {
                            missingId = 2131297341
                            val textView = ViewBindings.findChildViewById<TextView>(view, 2131297341)
                            if (textView != null) {
                                // Only the root, the LinearLayout and the TextView go into the
                                // binding, while the other lookups only confirm that those views
                                // are present.
                                binding = JobsBinding(root, layout, textView, 7)
                                return root
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the package:type/name form of the id for the error message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onResume() {
        super.onResume()
        getViewModel().startConnection()
    }


    override fun onViewCreated(view: View, savedInst: Bundle?) {

        // Both observers use viewLifecycleOwner, so they are removed when the view is destroyed,
        // even if the fragment itself lives on.
        getViewModel().startConnection()

        // Observe purchase success
        getViewModel().purchaseUpdates.observe(viewLifecycleOwner, LiveDataObserver(DispatchLambda(5, this, view)))

        // Observe Product Details to update UI
        getViewModel().productDetailsLiveData.observe(viewLifecycleOwner, LiveDataObserver(com.zalnotor.dfstudio.galberio0.tabs.PurchaseVerifier(this)))

        // Real-time credit listener
        userDocument.addSnapshotListener(com.zalnotor.dfstudio.galberio0.tabs.CreditCountListener(this))
    }

    fun getViewModel(): V3Billing {
        return viewModelLazy
    }
}
