package com.zalnotor.dfstudio

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Spinner
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The V6 screens' tests' common steps: the network, the user's models and files, and the main screen started as the V5 list starts it. */
object V6Screens {

    private val db get() = FirebaseFirestore.getInstance()

    /** The active network reports this transport, as the screens' network checks read it. */
    fun network(transport: Int) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The device is on Wi-Fi. */
    fun online() = network(NetworkCapabilities.TRANSPORT_WIFI)

    /** A user model of the xS type, as the main screen lists it (with its iterations if given); returns its id. */
    fun userModel(uid: String, name: String, iterations: Long? = null): String {
        val fields = hashMapOf<String, Any>("faceModelName" to name, "resolution" to 224L, "modelId" to "dfs_224_xS")
        if (iterations != null) fields["iterations"] = iterations
        return TestApp.await(db.collection("users/$uid/faceModels").add(fields)).id
    }

    fun storagePut(path: String, bytes: ByteArray) {
        TestApp.await(FirebaseStorage.getInstance().reference.child(path).putBytes(bytes))
    }

    /** liteModels/dfs_224_xS names a new model file, and Storage holds these bytes where V6ModelDownloader fetches it; returns the file name. */
    fun liteModel(bytes: ByteArray): String {
        val fileName = "lite-" + UUID.randomUUID().toString().take(6)
        TestApp.await(db.collection("liteModels").document("dfs_224_xS").set(mapOf("fileName" to fileName)))
        storagePut("faceModels/$fileName.tflite", bytes)
        return fileName
    }

    /**
     * Starts the main screen as the V5 list does (or takes one already started) and waits until its start-up
     * sequence has run; then picks the xS model of that name, if one is given.
     */
    fun startMain(uid: String, model: String? = null, started: V6MainUiActivity? = null): V6MainUiActivity {
        val main = started ?: Robolectric.buildActivity(V6MainUiActivity::class.java, Intent()).setup().get()
        val user = db.collection("users").document(uid)
        TestApp.waitFor("start-up") {
            main.viewModel.dataReady.value == true && main.binding.progressOverlay.visibility == View.GONE &&
                TestApp.await(user.get()).get("currentVersionCode") == 69L
        }
        if (model != null) pick(main, model)
        return main
    }

    fun spinnerItems(spinner: Spinner) = (0 until (spinner.adapter?.count ?: 0)).map { spinner.adapter.getItem(it).toString() }

    /** Picks the type, then the model, in the main screen's two spinners. */
    fun pick(main: V6MainUiActivity, name: String, type: String = "xS"): FaceModel {
        main.binding.typeSpinner.setSelection(main.spareList.indexOf(type))
        TestApp.waitFor("$type models") { name in spinnerItems(main.binding.modelSpinner) }
        main.binding.modelSpinner.setSelection(spinnerItems(main.binding.modelSpinner).indexOf(name))
        TestApp.waitFor("$name selected") { main.viewModel.selectedFaceModel.value?.faceModelName == name }
        return main.viewModel.selectedFaceModel.value!!
    }

    fun toast(text: String) = TestApp.waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }
}
