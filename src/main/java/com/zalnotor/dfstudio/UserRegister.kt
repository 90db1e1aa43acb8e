/*
 * Shows the registration form: onCreate inflates the layout, checks each required view in turn and
 * throws a NullPointerException naming the first missing ID, then stores the found views in a
 * RegisterBinding. Once the form is the content view, the sign-up button gets a ClickHandler
 * created with INITIAL_STATE.
 */
package com.zalnotor.dfstudio

import app.auth.ClickHandler

import forms.RegisterBinding

import androidx.viewbinding.ViewBindings

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import androidx.appcompat.app.AppCompatActivity

class UserRegister : AppCompatActivity() {

    lateinit var binding: RegisterBinding

    companion object {
        /**
         * Passed as the second ClickHandler argument when the sign-up button is wired.
         */
        const val INITIAL_STATE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_register, null, false)

        // id of the first view that could not be found
        var missingId = 2131296424
        // missingId starts at the first ID and advances before each later lookup, so the thrown
        // message names the view that was not found. The inflated root is cast to ConstraintLayout
        // right after the first lookup and becomes the binding root. The image, progress bar and
        // text views are only checked for presence.
        val registerBinding = run lookup@{
            val signUpButton = ViewBindings.findChildViewById<Button>(view, 2131296424) ?: return@lookup null
            val layout = view as ConstraintLayout
            missingId = 2131296894
            val emailInput = ViewBindings.findChildViewById<EditText>(view, 2131296894) ?: return@lookup null
            missingId = 2131296896
            val passwordInput = ViewBindings.findChildViewById<EditText>(view, 2131296896) ?: return@lookup null
            missingId = 2131296961
            if (ViewBindings.findChildViewById<ImageView>(view, 2131296961) == null) return@lookup null
            missingId = 2131297097
            val progressLayout =
                ViewBindings.findChildViewById<ConstraintLayout>(view, 2131297097) ?: return@lookup null
            missingId = 2131297145
            if (ViewBindings.findChildViewById<ProgressBar>(view, 2131297145) == null) return@lookup null
            missingId = 2131297616
            if (ViewBindings.findChildViewById<TextView>(view, 2131297616) == null) return@lookup null
            RegisterBinding(layout, signUpButton, emailInput, passwordInput, progressLayout)
        } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
        // Assigned before setContentView so the binding is ready when the click listener is
        // attached below.
        binding = registerBinding
        setContentView(view)


        //handling sign up button

        (binding.signUpButton as Button).setOnClickListener(ClickHandler(this, INITIAL_STATE))
    }


}
