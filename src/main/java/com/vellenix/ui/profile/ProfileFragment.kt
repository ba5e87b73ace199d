/*
 * Shows the user's email and editable name and passes edits and saves to the profile presenter,
 * which answers through the IView methods. The presenter is attached on resume and detached on
 * pause, so its calls reach the views only while the screen is resumed.
 */
package com.vellenix.ui.profile

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.ui.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : BaseFragment(), ProfilePresenter.IView {

    // Each read of the application property builds a new presenter, so it is taken once here.
    private val presenter = VelleNixApplication.profilePresenter

    // Set in onAttach, so it is ready before onActivityCreated reads it.
    private lateinit var profileActivity: ProfileActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must be a ProfileActivity; any other context makes this cast throw.
        profileActivity = context as ProfileActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        profileActivity.setTitle(R.string.title_profile)
        profileActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The name is checked on every change, so an empty name disables save at once.
        name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                presenter.validateName(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // Save sends the field's text as it stands at the moment of the click.
        saveButton.setOnClickListener { presenter.onSave(name.text.toString()) }
    }

    // attachView runs after the watcher was added, so the setText in setName fires
    // afterTextChanged and the loaded name is validated too.
    override fun onResume() {
        super.onResume()
        // attachView fills the email and name from the current user.
        presenter.attachView(this, activity as IProfileRouter)
    }

    override fun onPause() {
        // Detaching before super.onPause stops presenter callbacks before the fragment leaves the
        // resumed state.
        presenter.detachView()
        super.onPause()
    }

    override fun setEmail(email: String) {
        emailTextView.text = email
    }

    override fun setName(name: String) {
        this.name.setText(name)
    }

    override fun setNameOk() {
        nameTextInputLayout.isErrorEnabled = false
    }

    // resId is a string resource, resolved here into the message shown under the field.
    override fun setNameError(resId: Int) {
        nameTextInputLayout.isErrorEnabled = true
        nameTextInputLayout.error = getString(resId)
    }

    override fun enableSave(enable: Boolean) {
        saveButton.isEnabled = enable
    }

    override fun getRootView(): View {
        return rootView
    }
}
