package com.vellenix.ui.main.fragments.main

import android.view.View

import com.vellenix.ui.main.MainActivity

/**
 * Deletes the checked entries of the current day. The presenter is the one MainActivity shares
 * with the fragment.
 */
class DeleteSelectedClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        (fragment.requireActivity() as MainActivity).mainFragmentPresenter.bulkDelete()
    }
}
