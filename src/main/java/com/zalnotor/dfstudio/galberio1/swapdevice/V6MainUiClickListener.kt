/*
 * Routes clicks on the main device-swap screen by the mode code each listener instance is built
 * with. Mode 0 opens the face editor for the selected model, 1 reveals and wires the swap options
 * card, 2 asks to confirm deleting the selected model, 3 opens the store screen, and any other
 * value creates a new model from the options card. All state is read and written through the
 * activity and its viewModel, so a listener holds nothing but the activity and mode. Mode 1 must
 * run before model creation, since it is what attaches a mode-4 listener to the card's Next
 * button.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.zalnotor.dfstudio.galberio1.v5.V5StoreActivity
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Objects

/**
 * One instance is built per button and per mode; for example, mode 1 builds a fresh mode-4
 * instance for Next every time the options card is shown.
 */
class V6MainUiClickListener(
    val activity: V6MainUiActivity,
    val mode: Int
) :
    View.OnClickListener {
    /**
     * The branch taken depends only on mode, never on which view was clicked; any mode outside 0
     * to 3, such as the 4 given to Next, runs the create-model branch.
     */
    override fun onClick(clickedView: View?) {
        when (mode) {

            // Checks run in this order: a model must be selected, no local training may be
            // running, and any training job must be ended; only then is the network checked.
            0 -> {
                val model = this.activity.viewModel.selectedFaceModel.value
                if (model == null) {
                    this.activity.viewModel.showMessage("Please select a model/checkpoint")

                } else if (this.activity.viewModel.v6ModelTrainer.isTraining.value == true) {
                    // A null training state does not block here, because the value is compared
                    // with true.
                    this.activity.viewModel.showMessage("Training...")
                } else if (this.activity.viewModel.trainingJobViewModel.job.value
                        ?.let { it.get("jobStatus") != "ended" } == true
                ) {
                    // A job whose jobStatus is anything but "ended" counts as running; a null job
                    // makes the let-expression null, which is not equal to true, so it does not
                    // block.
                    this.activity.viewModel.showMessage("Training...")
                } else {


                    // If the lookup or cast throws, conmanager stays null, and that leads to the
                    // default error below instead of a crash.
                    var conmanager: ConnectivityManager? = null
                    try {
                        conmanager =
                            this.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (ex: java.lang.Exception) {

                    }

                    if (conmanager != null) {
                        // If there are no capabilities for the active network, the result is also
                        // the default error.
                        val activeConnection =
                            conmanager.getNetworkCapabilities(conmanager.activeNetwork)
                        if (activeConnection != null) {
                            // Only cellular, Wi-Fi or Ethernet transports are accepted; a network
                            // with none of them, such as one that is Bluetooth-only, is rejected.
                            val valid =
                                activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            if (valid) {

                                // Progress is shown before choosing a launch path, and this
                                // happens for all three sync states.
                                this.activity.viewModel.showProgress("", true)

                                val preferences = this.activity.viewModel.preferences
                                // The key is per model; for example, faceModelId 42 gives the key
                                // syncedToServer_42.
                                val syncedKey = "syncedToServer_${model.faceModelId}"
                                // contains() is checked first so that a missing key gives null, a
                                // third state separate from a stored false; getBoolean alone would
                                // turn both into false.
                                val syncedValue =
                                    if (preferences.contains(syncedKey)) preferences.getBoolean(
                                        syncedKey,
                                        false
                                    ) else null
                                // true launches the synced setup block, null launches the unsynced
                                // one, and false launches nothing and only sets faceEditorReady on
                                // the activity.
                                when (syncedValue) {

                                    true -> {
                                        Objects.toString(clickedView)


                                        // The block comes from setUpLaunchFaceEditorSynced with
                                        // the activity and the selected model; because it runs in
                                        // the activity's lifecycleScope, it is cancelled when the
                                        // activity is destroyed.
                                        this.activity.lifecycleScope.launch(
                                            context = Dispatchers.Main,
                                            block = this.activity.setUpLaunchFaceEditorSynced(
                                                this.activity,
                                                model
                                            )
                                        )
                                    }

                                    false -> {

                                        this.activity.faceEditorReady.value = true
                                    }

                                    null -> {
                                        Objects.toString(clickedView)


                                        // A model with no stored sync flag goes through
                                        // setUpLaunchFaceEditorUnsynced instead.
                                        this.activity.lifecycleScope.launch(
                                            context = Dispatchers.Main,
                                            block = this.activity.setUpLaunchFaceEditorUnsynced(
                                                this.activity,
                                                model
                                            )
                                        )


                                    }
                                }


                            } else {
                                // No connection manager, no capabilities and an unsupported
                                // transport all end in the same default error, so the user cannot
                                // tell them apart.
                                this.activity.viewModel.showDefaultError()
                            }
                        } else {
                            this.activity.viewModel.showDefaultError()
                        }
                    } else {
                        this.activity.viewModel.showDefaultError()
                    }
                }
            }

            // Blocked while training or swapping. Otherwise the card is revealed and every option
            // button is given a new listener on each click; setOnClickListener replaces the old
            // listener, so listeners do not pile up.
            1 -> {

                if (this.activity.viewModel.v6ModelTrainer.isTraining.value == true) {

                    this.activity.viewModel.showMessage("Training...")

                } else if (this.activity.viewModel.v6VideoSwapper.isSwapping()) {
                    this.activity.viewModel.showMessage("Swapping...")

                } else {
                    val view =
                        this.activity.findViewById<CardView>(com.zalnotor.dfstudio.R.id.swapOptions)
                    val btnNext =
                        this.activity.findViewById<Button>(com.zalnotor.dfstudio.R.id.btnDeviceSwapOptionsNext)
                    val btnCancel =
                        this.activity.findViewById<Button>(com.zalnotor.dfstudio.R.id.btnDeviceSwapOptionsCancel)
                    val btnDF =
                        this.activity.findViewById<RadioButton>(com.zalnotor.dfstudio.R.id.radioV6SwapFreeOption)
                    val btnRetail =
                        this.activity.findViewById<RadioButton>(com.zalnotor.dfstudio.R.id.radioV6SwapCloudOptionFullSwap)
                    val btnDFS =
                        this.activity.findViewById<RadioButton>(com.zalnotor.dfstudio.R.id.radioV6SwapCloudOptionFastSwap)
                    val btnFF = this.activity.findViewById<RadioButton>(R.id.radio1)
                    val btnFM = this.activity.findViewById<RadioButton>(R.id.radio2)
                    val btnFx = this.activity.findViewById<RadioButton>(R.id.radio3)

                    view.visibility = View.VISIBLE
                    // The three tier radios show LimitTable.limits entries 0, 1 and 2, so limits
                    // must hold at least three values or this throws an index error.
                    btnFF.text = LimitTable.limits[0].toString()
                    btnFM.text = LimitTable.limits[1].toString()
                    btnFx.text = LimitTable.limits[2].toString()

                    // Each option listener is given the other option buttons and Next as
                    // constructor arguments.
                    btnDF.setOnClickListener(
                        IterationOptionClickListener(
                            btnDF,
                            btnRetail,
                            btnDFS,
                            btnFF,
                            btnNext,
                            btnFM
                        )
                    )
                    btnRetail.setOnClickListener(
                        DownloadClickListener(
                            btnDF,
                            btnRetail,
                            btnDFS,
                            btnFF,
                            btnNext,
                            activity,
                            btnFM
                        )
                    )


                    // pricing
                    val priceShowing =
                        this.activity.findViewById<TextView>(com.zalnotor.dfstudio.R.id.priceTier2)
                    // priceActual comes from the activity's binding, while priceShowing is found
                    // by id; both are views of the same activity.
                    val priceActual =
                        this.activity.binding.textView245
                    // A null model list counts as zero models.
                    val numberOfModels =
                        this.activity.viewModel.userFaceModels.value?.size ?: 0


                    // With more than two models, for example three, textPriceDiscount shows the
                    // R.string.sp text built from "2" and "100", priceActual is hidden and
                    // priceShowing has no strike-through. With two or fewer, the reverse happens.
                    // The create branch uses the same more-than-two rule to decide whether a
                    // confirmation dialog is needed.
                    if (numberOfModels > 2) {
                        val message = this.activity.getString(
                            R.string.sp,
                            "2", "100"
                        )
                        this.activity.binding.textPriceDiscount.setText(
                            message
                        )
                        this.activity.binding.textPriceDiscount.visibility = View.VISIBLE
                        priceActual.visibility = View.GONE
                        // Setting the flags to 0 clears every paint flag on priceShowing, not only
                        // strike-through.
                        priceShowing.setPaintFlags(0)

                    } else {
                        this.activity.binding.textPriceDiscount.visibility = View.GONE
                        priceActual.visibility = View.VISIBLE
                        priceShowing.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    }


                    btnDFS.setOnClickListener(
                        DownloadClickListener(
                            btnDF,
                            btnRetail,
                            btnDFS,
                            btnFM,
                            btnNext,
                            btnFx,
                            activity
                        )
                    )

                    // The tier listeners get indices 0, 1 and 2, matching the LimitTable.limits
                    // entries written on these same buttons.
                    btnFF.setOnClickListener(
                        PriceTierClickListener(
                            btnFF,
                            btnFM,
                            btnFx,
                            btnDFS,
                            btnNext,
                            0
                        )
                    )
                    btnFM.setOnClickListener(
                        PriceTierClickListener(
                            btnFF,
                            btnFM,
                            btnFx,
                            btnDFS,
                            btnNext,
                            1
                        )
                    )


                    btnFx.setOnClickListener(
                        PriceTierClickListener(
                            btnFF,
                            btnFM,
                            btnFx,
                            btnDFS,
                            btnNext,
                            2
                        )
                    )

                    // Cancel gets ItemActionClickListener with code 2 and the card view; Next gets
                    // a new listener in mode 4, which falls into the create-model branch.
                    btnCancel.setOnClickListener(ItemActionClickListener(2, activity, view))
                    btnNext.setOnClickListener(V6MainUiClickListener(activity, 4))


                }


            }

            // Blocked while training or swapping; after that, a supported network and then a
            // selected model are required before the confirmation dialog appears.
            2 -> {


                if (this.activity.viewModel.v6ModelTrainer.isTraining.value == true) {

                    this.activity.viewModel.showMessage("Training...")

                } else if (this.activity.viewModel.v6VideoSwapper.isSwapping()) {
                    this.activity.viewModel.showMessage("Swapping...")

                } else {
                    var conmanager: ConnectivityManager? = null
                    try {
                        conmanager =
                            this.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (ex: java.lang.Exception) {

                    }

                    if (conmanager != null) {
                        val activeConnection =
                            conmanager.getNetworkCapabilities(conmanager.activeNetwork)
                        if (activeConnection != null) {
                            val valid =
                                activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            if (valid) {
                                // Unlike mode 0, the model is checked only after the network, so
                                // an offline user sees the default error even when no model is
                                // selected.
                                val model = this.activity.viewModel.selectedFaceModel.value

                                if (model == null) {

                                    this.activity.viewModel.showMessage("Select a model/checkpoint")
                                } else {


                                    val dialogBuilder = AlertDialog.Builder(this.activity)
                                    dialogBuilder.setTitle("WARNING")

                                    // Set up the dialog contents
                                    val message = String.format(
                                        this.activity.getString(R.string.message_confirm_delete),
                                        model.faceModelName,
                                        ""
                                    )
                                    // The message comes from R.string.message_confirm_delete,
                                    // formatted with the model name and an empty string as its two
                                    // format arguments.
                                    dialogBuilder.setMessage(
                                        message
                                    )

                                    // Deletion can only come from ConfirmActionDialogListener with
                                    // action 0, which receives the activity and the model; this
                                    // listener never deletes anything itself.
                                    dialogBuilder.setPositiveButton(
                                        R.string.action_confirm,
                                        ConfirmActionDialogListener(
                                            0,
                                            this.activity,
                                            model
                                        )
                                    )

                                    dialogBuilder.setNegativeButton(
                                        R.string.action_cancel,
                                        DismissClickListener(3)
                                    )
                                    val delDialog = dialogBuilder.create()
                                    // The window background is set after show(). The ?. call skips
                                    // the styling if window is null.
                                    delDialog.show()
                                    val window = delDialog.window
                                    window?.setBackgroundDrawableResource(
                                        com.zalnotor.dfstudio.R.color.cardview_light_background
                                    )
                                }

                            } else {
                                this.activity.viewModel.showDefaultError()
                            }
                        } else {
                            this.activity.viewModel.showDefaultError()
                        }
                    } else {
                        this.activity.viewModel.showDefaultError()
                    }
                }
            }

            3 -> { // Store click
                // Starts the store screen with no extras and without any training, swapping or
                // network check.
                val i = Intent(this.activity, V5StoreActivity::class.java)
                this.activity.startActivity(i)

            }

            else -> { // New Model

                // The keyboard is hidden from whichever view has focus before the name is read; if
                // nothing has focus, this step is skipped.
                val focusedView = this.activity.currentFocus
                if (focusedView != null) {

                    val inputMethodManager =
                        ContextCompat.getSystemService(this.activity, InputMethodManager::class.java)!!

                    inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }

                val view =
                    this.activity.findViewById<CardView>(com.zalnotor.dfstudio.R.id.swapOptions)
                val input =
                    this.activity.findViewById<EditText>(com.zalnotor.dfstudio.R.id.editNewModelName)
                val value = input.text.toString()
                // A blank name, for example only spaces, leaves the card open and only shows the
                // R.string.invalid_name toast.
                if (value.isNotBlank()) {

                    // Hiding the card and clearing the field happen before the sign-in and network
                    // checks, so if either check fails, the card stays closed and the typed name
                    // is gone.
                    view.visibility = View.GONE
                    input.text.clear()
                    // get currently logged in user
                    if (FirebaseAuth.getInstance().currentUser == null) {

                        // Without a signed-in FirebaseAuth user, only a toast is shown and no
                        // model is created.
                        Toast.makeText(
                            this.activity,
                            this.activity.getString(R.string.pl),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                    // The checked radios decide the size in priority order: r2 gives 128, r3 gives
                    // 256, either cloud option gives 224, and anything else gives 64. For example,
                    // Fast Swap checked while r2 and r3 are unchecked gives 224.
                    var facesPerTarget =
                        if (this.activity.findViewById<RadioButton>(R.id.r2).isChecked) {
                            128
                        } else if (this.activity.findViewById<RadioButton>(R.id.r3).isChecked) {
                            256
                        } else if (this.activity.findViewById<RadioButton>(R.id.radioV6SwapCloudOptionFullSwap).isChecked || this.activity.findViewById<RadioButton>(
                                R.id.radioV6SwapCloudOptionFastSwap
                            ).isChecked
                        ) {
                            224
                        } else {
                            64
                        }

                    // pre uses the same priority order, so it always pairs with facesPerTarget: r2
                    // gives df_128, r3 gives df_256, Full Swap gives dfs_224_xS, Fast Swap gives
                    // dfs_224_xM, and the 64 default gets an empty prefix.
                    val pre = if (this.activity.findViewById<RadioButton>(R.id.r2).isChecked) {
                        "df_128"
                    } else if (this.activity.findViewById<RadioButton>(R.id.r3).isChecked) {
                        "df_256"
                    } else if (this.activity.findViewById<RadioButton>(R.id.radioV6SwapCloudOptionFullSwap).isChecked
                    ) {
                        "dfs_224_xS"
                    } else if (this.activity.findViewById<RadioButton>(R.id.radioV6SwapCloudOptionFastSwap).isChecked
                    ) {
                        "dfs_224_xM"
                    } else {
                        ""
                    }

                    val shufflePreference =
                        this.activity.findViewById<RadioButton>(com.zalnotor.dfstudio.R.id.radioV6TrainDeviceRandomShuffle)
                    // The shuffle flag is inverted where it is passed on: checked becomes 0 and
                    // unchecked becomes 1.
                    val shuffle = shufflePreference.isChecked

                    // radio2 and radio3 are the tier radios that mode 1 labels with limits 1 and
                    // 2, so endCriteria is the index of the chosen tier: radio2 gives 1, radio3
                    // gives 2, and radio1 or no choice gives 0.
                    val modelEndCriteria =
                        this.activity.findViewById<RadioButton>(R.id.radio2)
                    val modelEndCriteriaAlt =
                        this.activity.findViewById<RadioButton>(R.id.radio3)

                    val endCriteria =
                        if (modelEndCriteria.isChecked) {
                            1
                        } else if (modelEndCriteriaAlt.isChecked) {
                            2
                        } else {
                            0
                        }
                    // This is the same transport check as in modes 0 and 2, written as a try
                    // expression that yields null on failure.
                    val conmanager: ConnectivityManager? = try {
                        this.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (ex: java.lang.Exception) {
                        null
                    }

                    if (conmanager != null) {
                        val activeConnection =
                            conmanager.getNetworkCapabilities(conmanager.activeNetwork)
                        if (activeConnection != null) {
                            val valid =
                                activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        activeConnection.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            if (valid) {
                                val count =
                                    activity.viewModel.userFaceModels.value?.size ?: 0
                                // With more than two existing models, for example three, creation
                                // waits for a dialog whose text joins the R.string.sp text and
                                // R.string.proceed_text; with two or fewer, creation starts at
                                // once.
                                if (count > 2) {
                                    val dialogBuilder = AlertDialog.Builder(this.activity)
                                    dialogBuilder.setTitle("Create Model")

                                    // Set up the dialog contents
                                    val message = this.activity.getString(
                                        R.string.sp,
                                        "2", "100"
                                    ) + "\n\n" +

                                            this.activity.getString(R.string.proceed_text)

                                    dialogBuilder.setMessage(
                                        message
                                    )

                                    // InputDialogConfirmListener receives the name, size, inverted
                                    // shuffle flag, endCriteria and pre, which are the same values
                                    // the direct path passes to createFaceModel.
                                    dialogBuilder.setPositiveButton(
                                        R.string.action_confirm,
                                        InputDialogConfirmListener(
                                            this.activity, value, facesPerTarget,
                                            (if (shuffle) 0 else 1).toInt(),
                                            endCriteria, pre
                                        )
                                    )

                                    dialogBuilder.setNegativeButton(
                                        R.string.action_cancel,
                                        DismissClickListener(3)
                                    )
                                    val delDialog = dialogBuilder.create()
                                    delDialog.show()
                                    val window = delDialog.window
                                    window?.setBackgroundDrawableResource(
                                        com.zalnotor.dfstudio.R.color.cardview_light_background
                                    )
                                } else {
                                    this.activity.viewModel.showProgress("", true)
                                    // Argument order here is size, shuffle flag, endCriteria,
                                    // name, pre, which differs from the order taken by the dialog
                                    // listener's constructor.
                                    this.activity.viewModel.createFaceModel(
                                        facesPerTarget,
                                        (if (shuffle) 0 else 1).toInt(),
                                        endCriteria, value, pre
                                    )
                                }

                            } else {
                                this.activity.viewModel.showDefaultError()
                            }
                        } else {
                            this.activity.viewModel.showDefaultError()
                        }
                    } else {
                        this.activity.viewModel.showDefaultError()
                    }

                    }

                } else {
                    Toast.makeText(
                        this.activity,
                        this.activity.getString(R.string.invalid_name),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
