/*
 * Drives the login screen: onCreate inflates the layout and checks that every required child view
 * exists, throwing a NullPointerException that names the first one missing, then wraps the found
 * views in binding objects. It fills the email and password inputs from shared preferences and
 * attaches click listeners to the login, register, verify, Google and sign-out buttons. It also
 * builds a Google sign-in client that requests an ID token and email. Four activity result
 * launchers are registered at construction, each with a handler given a different index. Assigning
 * isUpdate in onCreate starts observing updateStatus, and a signed-in, verified Firebase user is
 * reloaded through refreshUserToken.
 */
package com.zalnotor.dfstudio

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient

import app.auth.ActivityResultHandler
import app.auth.AuthClickListener
import app.auth.ClickDispatcher
import app.auth.DispatchLambda
import app.auth.StartupRouter
import app.auth.SuccessForwarder
import app.auth.LiveDataObserver

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.MutableLiveData

import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio0.job_setup.FacesetPropertyObserver
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.internal.Preconditions
import com.google.firebase.auth.FirebaseAuth

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import androidx.viewbinding.ViewBindings
import layouts.ActivityMainBinding
import layouts.LayoutBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    var signInButton: SignInButton? = null
    /**
     * Built in onCreate from options that request an ID token for the web client ID and the user's
     * email.
     */
    lateinit var signInClient: GoogleSignInClient
    /**
     * Observed only after isUpdate is assigned; LiveData hands its latest value to a newly active
     * observer, so a value set before observation starts is still delivered.
     */
    val updateStatus = MutableLiveData<Int>()


    val studioActivityClass = StudioMasterActivity::class.java
    val otherActivityClass = V5TaskSelectionActivity::class.java

    /**
     * Launchers are registered during construction because registerForActivityResult must be
     * called before the activity reaches STARTED, otherwise it throws IllegalStateException; each
     * handler gets its own index, 0 here and 1 to 3 below.
     */
    val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 0))

    val secondLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 1))

    val thirdLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultHandler(this, 2),
    )
    private val forth =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 3))

    /**
     * Serves as the property delegate for updatePending, so every read and write of that property
     * goes through this object.
     */
    val jobSetup = FacesetPropertyObserver(this)

    // shows the loading overlay while true
    var updatePending: Any by jobSetup

    /**
     * Reloads the current user and handles the result once it succeeds.
     */
    fun refreshUserToken(){
        // Expects a signed-in user; onCreate calls this only after confirming currentUser is
        // non-null and its email is verified.
        val user = FirebaseAuth.getInstance().currentUser
        // reload fetches the user's profile from the server asynchronously, and the forwarded
        // handler runs only when that task succeeds.
        user!!.reload().addOnSuccessListener(SuccessForwarder(1, DispatchLambda(0, user, this)))


    }
    /**
     * afterChange runs after every assignment, even one that keeps the same value, and each run
     * adds another lifecycle-bound observer to updateStatus; onCreate assigns it once.
     */
    private var isUpdate by object : ObservableProperty<Boolean>(false) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            val thisStartupRouter = StartupRouter(this@MainActivity, 0)
            updateStatus.observe(this@MainActivity, LiveDataObserver(thisStartupRouter))

        }
    }

    /**
     * Runs in place of recreation only for configuration changes the activity declares it handles;
     * here it just calls through to the superclass.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // description of the new configuration, not used further
        StringBuilder("newConfig:").append(newConfig)

    }

    /**
     * Inflates the login screen and sets up its controls and sign-in options.
     * @param savedInstanceState saved data instance
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent so the root can become the content view once all required
        // children are confirmed.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        // Every later lookup for the login controls searches inside this included content view.
        val content = ViewBindings.findChildViewById<View>(view, 2131296335)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(2131296335)
            )

        // id of the first child view that could not be found
        var missingId = R.id.signOutButton
        // Each step stores the next ID in missingId before looking it up, so when the block
        // returns null at the first miss the exception names that view; for example, if the
        // sign-out button is found but the next button is not, missingId already holds that second
        // ID. Views that are only checked for presence are not kept in the binding.
        val layoutBinding = run lookup@{
            if (ViewBindings.findChildViewById<Button>(content, R.id.signOutButton) == null) return@lookup null
            missingId = 2131296418
            if (ViewBindings.findChildViewById<Button>(content, 2131296418) == null) return@lookup null
            missingId = 2131296423
            val registerButton = ViewBindings.findChildViewById<Button>(content, 2131296423) ?: return@lookup null
            missingId = 2131296425
            val verifyButton = ViewBindings.findChildViewById<Button>(content, 2131296425) ?: return@lookup null
            missingId = 2131296427
            val loginButton = ViewBindings.findChildViewById<Button>(content, 2131296427) ?: return@lookup null
            missingId = 2131296459
            if (ViewBindings.findChildViewById<CardView>(content, 2131296459) == null) return@lookup null
            missingId = 2131296893
            val emailInput = ViewBindings.findChildViewById<EditText>(content, 2131296893) ?: return@lookup null
            missingId = 2131296895
            val passwordInput = ViewBindings.findChildViewById<EditText>(content, 2131296895) ?: return@lookup null
            missingId = 2131296960
            if (ViewBindings.findChildViewById<ImageView>(content, 2131296960) == null) return@lookup null
            // the included content has to be a ConstraintLayout
            content as ConstraintLayout
            // The cast above throws ClassCastException if the content is another view type; the
            // progress layout is then looked up inside it.
            missingId = 2131297096
            val progressLayout =
                ViewBindings.findChildViewById<ConstraintLayout>(content, 2131297096) ?: return@lookup null
            missingId = 2131297145
            if (ViewBindings.findChildViewById<ProgressBar>(content, 2131297145) == null) return@lookup null
            missingId = 2131297259
            val googleSignInButton =
                ViewBindings.findChildViewById<SignInButton>(content, 2131297259) ?: return@lookup null
            missingId = 2131297497
            if (ViewBindings.findChildViewById<TextView>(content, 2131297497) == null) return@lookup null
            missingId = 2131297564
            if (ViewBindings.findChildViewById<TextView>(content, 2131297564) == null) return@lookup null
            missingId = 2131297589
            if (ViewBindings.findChildViewById<TextView>(content, 2131297589) == null) return@lookup null
            missingId = 2131297593
            if (ViewBindings.findChildViewById<TextView>(content, 2131297593) == null) return@lookup null
            LayoutBinding(
                registerButton,
                verifyButton,
                loginButton,
                emailInput,
                passwordInput,
                progressLayout,
                googleSignInButton
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + content.resources.getResourceName(missingId)
        )

        // The toolbar is searched on the outer root rather than inside the content, and is only
        // checked for presence.
        if (ViewBindings.findChildViewById<Toolbar>(view, 2131297673) == null) {
            throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(2131297673)
            )
        }
        // The root must be a CoordinatorLayout; the outer binding pairs it with the inner login
        // binding.
        val rootLayout = view as CoordinatorLayout
        binding = ActivityMainBinding(rootLayout, layoutBinding)

        setContentView(rootLayout)

        // Locks the screen to portrait; the progress overlay shown next stays visible until the
        // signed-in check at the end of onCreate hides it.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        (binding.loginContent.progressLayout as ConstraintLayout).visibility = View.VISIBLE

        //Observe the update status
        isUpdate = true
        // Mode 0 keeps the preferences private to this app; the saved password and email are
        // copied into the inputs as editable text.
        val thisAppPreference = this.getSharedPreferences("sharedPreferences", 0)

        //Getting user information if exist from memory
        (binding.loginContent.passwordInput as EditText).setText(
            thisAppPreference.getString("password", ""),
            TextView.BufferType.EDITABLE
        )
        (binding.loginContent.emailInput as EditText).setText(
            thisAppPreference.getString("email", ""),
            TextView.BufferType.EDITABLE
        )


        (binding.loginContent.loginButton as Button).setOnClickListener(
            ClickDispatcher(0, this, thisAppPreference)
        )

        //listen to register button click
        (binding.loginContent.registerButton as Button).setOnClickListener(AuthClickListener(this, 0))

        //listen to verify button click
        (binding.loginContent.verifyButton as Button).setOnClickListener(AuthClickListener(this, 1))

        signInButton = binding.loginContent.googleSignInButton as SignInButton
        //build the Google sign-in options with the server client id

        val defaultOptions = GoogleSignInOptions.DEFAULT_SIGN_IN
        val clientId = getString(R.string.default_web_client_id)
        // Throws before any options are built if the web client ID resource is empty.
        Preconditions.checkNotEmpty(clientId)
        // Starts from the default sign-in options and adds an ID token request for that client ID
        // plus the email scope.
        val options = GoogleSignInOptions.Builder(defaultOptions)
            .requestIdToken(clientId)
            .requestEmail()
            .build()

        //create the signInClient with those options

        signInClient = GoogleSignIn.getClient(this, options)
        GoogleSignIn.getLastSignedInAccount(this)
        // Indices 2 and 3 route the Google and sign-out buttons through the same listener type
        // used for register (0) and verify (1).
        signInButton?.setOnClickListener(AuthClickListener(this, 2))
        // The lookup block earlier already guaranteed this button exists inside the content view.
        val signOutButton = findViewById<Button>(R.id.signOutButton)
        signOutButton.setOnClickListener(AuthClickListener(this, 3))

        //if the user still logged in
        val user = FirebaseAuth.getInstance().currentUser

        // Both branches re-enable the login and Google buttons and hide the progress overlay; only
        // a verified user triggers refreshUserToken, while an unverified one gets a toast and sees
        // the verify button.
        if (user != null) {
            if (user.isEmailVerified == true) {
                refreshUserToken()
            } else {
                Toast.makeText(this, getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show()
                (binding.loginContent.verifyButton as Button).visibility = View.VISIBLE
            }

            (binding.loginContent.loginButton as Button).isEnabled = true
            (binding.loginContent.googleSignInButton as SignInButton).isEnabled = true

            (binding.loginContent.progressLayout as ConstraintLayout).visibility = View.INVISIBLE

        } else {
            (binding.loginContent.loginButton as Button).isEnabled = true
            (binding.loginContent.googleSignInButton as SignInButton).isEnabled = true
            (binding.loginContent.progressLayout as ConstraintLayout).visibility = View.INVISIBLE
        }

    }

}
