/*
 * Routes clicks from several screens through one listener, and the kind value set at construction
 * decides how owner and payload are cast and used. Kind 0 performs email sign-in, 1 opens a
 * faceset for editing, 2 validates a new faceset name and records a purchase request, 3 and 4 show
 * or hide panels, 5 refreshes the home tab's jobs, and 6 and above start a billing flow. Each
 * branch assumes owner and payload have the types its casts expect, so a mismatched pair throws
 * ClassCastException on click. Email sign-in passes its result to TaskResultListener mode 0 along
 * with the SharedPreferences given as payload.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.faceset.FacesetItem
import app.faceset.FacesetListAdapter
import com.android.billingclient.api.ProductDetails
import com.zalnotor.dfstudio.MainActivity
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.StudioJobCallback
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.FunctionSuccessListener
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationStore
import com.zalnotor.dfstudio.galberio1.v5.V5StoreActivity
import com.google.android.gms.common.internal.Preconditions
import com.google.firebase.auth.FirebaseAuth
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

class ClickDispatcher(val kind: Int, val owner: Any, val payload: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        val data = payload
        val host = owner
        when (kind) {
            0 -> {
                val activity = host as MainActivity
                val emailField = activity.binding.loginContent.emailInput
                val email = emailField.text.toString()
                val passwordField = activity.binding.loginContent.passwordInput
                val password = passwordField.text.toString()
                // Both fields must be non-empty; only zero-length text counts as missing, so a
                // single space passes this test.
                if (email != "" && password != "") {
                    val currentFocus = activity.currentFocus
                    if (currentFocus != null) {
                        val systemService = (activity as Context).getSystemService("input_method")
                        (systemService as? InputMethodManager)?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                    }
                    activity.binding.loginContent.emailInput.clearFocus()
                    activity.binding.loginContent.passwordInput.clearFocus()
                    activity.binding.loginContent.loginButton.isEnabled = false
                    activity.binding.loginContent.googleSignInButton.isEnabled = false
                    // Buttons stay disabled and the progress overlay stays shown until
                    // TaskResultListener mode 0 resets them on either outcome.
                    activity.binding.loginContent.progressLayout.visibility = ConstraintLayout.VISIBLE
                    val instance = FirebaseAuth.getInstance()
                    // These checks throw IllegalArgumentException on empty strings, which the
                    // enclosing test has already excluded.
                    Preconditions.checkNotEmpty(email)
                    Preconditions.checkNotEmpty(password)
                    // Passing the activity scopes the listener to it, so Play services removes the
                    // listener when the activity stops.
                    instance.signInWithEmailAndPassword(email, password).addOnCompleteListener(activity, TaskResultListener(activity, data as SharedPreferences, email, password, 0))
                } else {
                    Toast.makeText(activity as Context, "Please enter Email and Password", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val listAdapter = host as FacesetListAdapter
                val item = data as FacesetItem
                val jobType = "edit"
                // In shared mode the click does nothing; otherwise FacesetJob opens with job type
                // edit and the item's id in its extras.
                if (!listAdapter.isSharedMode) {
                    val intent = Intent(listAdapter.context, FacesetJob::class.java)
                    val bundle = Bundle()
                    bundle.putString("facesetJobType", jobType)
                    val facesetId = item.facesetId
                    bundle.putString("facesetId", facesetId)
                    intent.putExtras(bundle)
                    listAdapter.tabNavigationUpscaleSingleImage.startActivity(intent)
                }
            }
            2 -> {
                val renrara = data as Renrara
                val nameView = host as TextView
                val facesetName = nameView.text.toString()
                // Names must be 1 to 32 characters and match [a-zA-Z0-9]* in full: Face01 passes,
                // Face_01 fails the pattern and a 33-letter name fails the length test, and each
                // failure shows its own toast.
                if (facesetName.length <= 32 && facesetName.length != 0) {
                    val regex = Regex("[a-zA-Z0-9]*")
                    if (regex.matches(facesetName)) {
                        // If the fragment has lost its view or activity, the click is ignored
                        // without any message.
                        if (renrara.view != null && renrara.activity != null) {
                            val layout = renrara.requireView().findViewById<ConstraintLayout>(R.id.popupDialogUploadFiles)
                            val layout1 = renrara.requireView().findViewById<ConstraintLayout>(R.id.taskBackground)
                            val view1 = renrara.requireView().findViewById<TextView>(R.id.uploadFilesInput)
                            val hostActivity = renrara.activity
                            val currentFocus2 = hostActivity?.currentFocus
                            if (currentFocus2 != null) {
                                val systemService2 = renrara.activity?.getSystemService("input_method")
                                (systemService2 as? InputMethodManager)?.hideSoftInputFromWindow(currentFocus2.windowToken, 0)
                            }
                            view1.clearFocus()
                            // ref starts empty and is handed to StudioJobCallback together with
                            // both layouts; that callback runs once the document has been added.
                            val ref = Ref.ObjectRef<Any?>()
                            layout1.visibility = ConstraintLayout.VISIBLE
                            // The request records the chosen name, with an empty facesetId and
                            // processed set to false.
                            val map = HashMap<String, Any>()
                            map.put("item", "facesetCreate")
                            map.put("type", "purchase")
                            map.put("facesetId", "")
                            map.put("facesetName", facesetName)
                            map.put("processed", false)
                            val addTask = renrara.purchasesCollection.add(map)
                            val listener = FunctionSuccessListener(1, StudioJobCallback(ref, renrara, layout1, layout))
                            addTask.addOnSuccessListener(listener)
                        }
                    } else {
                        val message = renrara.getString(R.string.faceset_create_name_alphanumeric_hint)
                        Toast.makeText(renrara.requireContext(), message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    val message = renrara.getString(R.string.faceset_create_name_length_hint)
                    Toast.makeText(renrara.requireContext(), message, Toast.LENGTH_LONG).show()
                }
            }
            3 -> {
                (host as ConstraintLayout).visibility = ConstraintLayout.VISIBLE
                val adapter = (data as RecyclerView).adapter
                // adapter!! throws NullPointerException if the RecyclerView has no adapter;
                // notifyDataSetChanged rebinds all visible rows.
                adapter!!.notifyDataSetChanged()
            }
            4 -> {
                (host as ConstraintLayout).visibility = ConstraintLayout.INVISIBLE
                (data as CardView).visibility = ConstraintLayout.INVISIBLE
            }
            5 -> {
                val home = host as TabNavigationHome
                val view2 = data as View
                (home.viewModel.value as com.zalnotor.dfstudio.utils.JobHandler).loadJobs()
                home.initData()
                Toast.makeText(view2.context, "Refreshed", Toast.LENGTH_SHORT).show()
            }
            6 -> {
                val navigationStore = host as TabNavigationStore
                val skuDetails = data as ProductDetails
                navigationStore.getViewModel().launchBillingFlow2(navigationStore.requireActivity(), skuDetails)
            }
            else -> {
                val storeActivity = host as V5StoreActivity
                val skuDetails = data as ProductDetails
                // The flag is set before launchBillingFlow2 is called, so it is already true while
                // the flow runs.
                storeActivity.purchasePending = true
                storeActivity.viewModel.launchBillingFlow2(storeActivity, skuDetails)
            }
        }
    }
}
