package com.zalnotor.dfstudio

import signin.GoogleAuthClient

import store.SignInStore

import app.auth.ActivityResultHandler
import app.auth.AuthClickListener
import app.auth.ClickDispatcher
import app.auth.DispatchLambda
import app.auth.StartupRouter
import app.auth.SuccessForwarder
import app.auth.ClickHandler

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
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.internal.Q_2
import com.google.firebase.auth.FirebaseAuth

import result.ResultLauncher

import contract.ResultContract

import app.wrapper.TaggedWrapper

import base.BaseActivity

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import auth.AuthSession

import authapi.AuthApis

import mappers.ExceptionMapper

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import layouts.LayoutBinding
import views.FilePathResolver

class MainActivity : BaseActivity() {

    lateinit var binding: TaggedWrapper
    var signInButton: SignInButton? = null
    lateinit var signInClient: GoogleAuthClient
    val updateStatus = MutableLiveData<Boolean>()


    val studioActivityClass = StudioMasterActivity::class.java
    val v5ActivityClass = V5TaskSelectionActivity::class.java

    val signInLauncher = registerForResult(ActivityResultHandler(this, 0), ResultContract(1)) as ResultLauncher

    val secondLauncher = registerForResult(ActivityResultHandler(this, 1), ResultContract(1)) as ResultLauncher

    val thirdLauncher = registerForResult(
        ActivityResultHandler(this, 2),
        ResultContract(1),
    ) as ResultLauncher
    private val forth =
        registerForResult(ActivityResultHandler(this, 3), ResultContract(1))

    val jobSetup = FacesetPropertyObserver(this)

    /**
     * Reloads the current user and handles the result once it succeeds.
     */
    fun refreshUserToken(){
        val user = FirebaseAuth.getInstance().f
        user!!.reload().addOnSuccessListener(SuccessForwarder(1, DispatchLambda(0, user, this)))


    }
    private var isUpdate by object : ObservableProperty<Boolean>(false) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            val thisStartupRouter = StartupRouter(this@MainActivity, 0)
            updateStatus.observe(this@MainActivity, ClickDispatcher(thisStartupRouter))

        }
    }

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
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        val content = FilePathResolver.findChildView<View>(view, 2131296335)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(2131296335)
            )

        // id of the first child view that could not be found
        var missingId = R.id.signOutButton
        val layoutBinding = run lookup@{
            if (FilePathResolver.findChildView<Button>(content, R.id.signOutButton) == null) return@lookup null
            missingId = 2131296418
            if (FilePathResolver.findChildView<Button>(content, 2131296418) == null) return@lookup null
            missingId = 2131296423
            val registerButton = FilePathResolver.findChildView<Button>(content, 2131296423) ?: return@lookup null
            missingId = 2131296425
            val verifyButton = FilePathResolver.findChildView<Button>(content, 2131296425) ?: return@lookup null
            missingId = 2131296427
            val loginButton = FilePathResolver.findChildView<Button>(content, 2131296427) ?: return@lookup null
            missingId = 2131296459
            if (FilePathResolver.findChildView<CardView>(content, 2131296459) == null) return@lookup null
            missingId = 2131296893
            val emailInput = FilePathResolver.findChildView<EditText>(content, 2131296893) ?: return@lookup null
            missingId = 2131296895
            val passwordInput = FilePathResolver.findChildView<EditText>(content, 2131296895) ?: return@lookup null
            missingId = 2131296960
            if (FilePathResolver.findChildView<ImageView>(content, 2131296960) == null) return@lookup null
            // the included content has to be a ConstraintLayout
            content as ConstraintLayout
            missingId = 2131297096
            val progressLayout =
                FilePathResolver.findChildView<ConstraintLayout>(content, 2131297096) ?: return@lookup null
            missingId = 2131297145
            if (FilePathResolver.findChildView<ProgressBar>(content, 2131297145) == null) return@lookup null
            missingId = 2131297259
            val googleSignInButton =
                FilePathResolver.findChildView<SignInButton>(content, 2131297259) ?: return@lookup null
            missingId = 2131297497
            if (FilePathResolver.findChildView<TextView>(content, 2131297497) == null) return@lookup null
            missingId = 2131297564
            if (FilePathResolver.findChildView<TextView>(content, 2131297564) == null) return@lookup null
            missingId = 2131297589
            if (FilePathResolver.findChildView<TextView>(content, 2131297589) == null) return@lookup null
            missingId = 2131297593
            if (FilePathResolver.findChildView<TextView>(content, 2131297593) == null) return@lookup null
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

        if (FilePathResolver.findChildView<Toolbar>(view, 2131297673) == null) {
            throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(2131297673)
            )
        }
        val rootLayout = view as CoordinatorLayout
        binding = TaggedWrapper(rootLayout, layoutBinding)

        setContentView(rootLayout)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ((binding.wrapped as LayoutBinding).progressLayout as ConstraintLayout).visibility = View.VISIBLE

        //Observe the update status
        isUpdate = true
        val thisAppPreference = this.getSharedPreferences("sharedPreferences", 0)

        //Getting user information if exist from memory
        ((binding.wrapped as LayoutBinding).passwordInput as EditText).setText(
            thisAppPreference.getString("password", ""),
            TextView.BufferType.EDITABLE
        )
        ((binding.wrapped as LayoutBinding).emailInput as EditText).setText(
            thisAppPreference.getString("email", ""),
            TextView.BufferType.EDITABLE
        )


        ((binding.wrapped as LayoutBinding).loginButton as Button).setOnClickListener(
            ClickHandler(0, this, thisAppPreference)
        )

        //listen to register button click
        ((binding.wrapped as LayoutBinding).registerButton as Button).setOnClickListener(AuthClickListener(this, 0))

        //listen to verify button click
        ((binding.wrapped as LayoutBinding).verifyButton as Button).setOnClickListener(AuthClickListener(this, 1))

        signInButton = (binding.wrapped as LayoutBinding).googleSignInButton as SignInButton
        //build the Google sign-in options with the server client id

        val defaultOptions = GoogleSignInOptions.x
        HashSet<Scope>()
        HashMap<Any, Any>()
        Q_2.i(defaultOptions)
        val scopes = HashSet(defaultOptions.b)
        val authCodeRequested = defaultOptions.e
        val forceRefreshToken = defaultOptions.f
        val serverClientId = defaultOptions.t
        val account = defaultOptions.c
        val hostedDomain = defaultOptions.u
        val extensions = GoogleSignInOptions.y(defaultOptions.v)
        val logSessionId = defaultOptions.w
        val clientId = getString(2131886171)
        Q_2.e(clientId)
        Q_2.a(
            "two different server client ids provided",
            serverClientId == null || serverClientId == clientId
        )
        scopes.add(GoogleSignInOptions.y)
        if (scopes.contains(GoogleSignInOptions.B)) {
            val scope = GoogleSignInOptions.A
            if (scopes.contains(scope)) {
                scopes.remove(scope)
            }
        }
        if (account == null || !scopes.isEmpty()) {
            scopes.add(GoogleSignInOptions.z)
        }
        val options = GoogleSignInOptions(
            3,
            ArrayList(scopes),
            account,
            true,
            authCodeRequested,
            forceRefreshToken,
            clientId,
            hostedDomain,
            extensions,
            logSessionId
        )

        //create the signInClient with those options

        signInClient = GoogleAuthClient(this, AuthApis.SIGN_IN_API, options, ExceptionMapper(7))
        synchronized(SignInStore.getInstance(this)) {}
        signInButton?.setOnClickListener(AuthClickListener(this, 2))
        val signOutButton = findViewById<Button>(R.id.signOutButton)
        signOutButton.setOnClickListener(AuthClickListener(this, 3))

        //if the user still logged in
        val user = FirebaseAuth.getInstance().f

        if (user != null) {
            if ((user as AuthSession).profile.emailVerified == true) {
                refreshUserToken()
            } else {
                Toast.makeText(this, getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show()
                ((binding.wrapped as LayoutBinding).verifyButton as Button).visibility = View.VISIBLE
            }

            ((binding.wrapped as LayoutBinding).loginButton as Button).isEnabled = true
            ((binding.wrapped as LayoutBinding).googleSignInButton as SignInButton).isEnabled = true

            ((binding.wrapped as LayoutBinding).progressLayout as ConstraintLayout).visibility = View.INVISIBLE

        } else {
            ((binding.wrapped as LayoutBinding).loginButton as Button).isEnabled = true
            ((binding.wrapped as LayoutBinding).googleSignInButton as SignInButton).isEnabled = true
            ((binding.wrapped as LayoutBinding).progressLayout as ConstraintLayout).visibility = View.INVISIBLE
        }

    }

}
