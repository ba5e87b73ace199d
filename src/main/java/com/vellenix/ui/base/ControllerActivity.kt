/*
 * Base activity that hosts one root BaseFragment at a time in a container and keeps track of it.
 * setRootFragment replaces the container's fragment and can clear or extend the back stack. A
 * back-stack listener re-reads the container after pops, so currentRootFragment stays in step.
 * Back presses and the toolbar home button pop the root's fragment manager and finish the activity
 * when nothing is left to pop. Activity results are also handed to the root fragment.
 */
package com.vellenix.ui.base

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.vellenix.VelleNixApplication

abstract class ControllerActivity : AppCompatActivity() {
    protected abstract val contentView : Int
    protected abstract val fragmentContainerId : Int

    private var currentRootFragment: BaseFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentView)
        // A pop shows the fragment below again, which becomes the root once more.
        supportFragmentManager.addOnBackStackChangedListener {
            currentRootFragment = supportFragmentManager.findFragmentById(fragmentContainerId) as? BaseFragment
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result reaches the current root fragment in addition to the framework dispatch in
        // super; before any root is set, this extra step is skipped.
        currentRootFragment?.onActivityResult(requestCode, resultCode, data)
    }

    protected val rootFragment get() = currentRootFragment

    protected fun setRootFragment(fragment: BaseFragment) {
        setRootFragment(fragment, false, true)
    }

    /**
     * Passing the fragment that is already root does nothing. The root is recorded and tracked at
     * once, but the transaction is committed asynchronously. With clearBackStack, the pop of every
     * back-stack entry is queued before the replace, so the pop runs first.
     */
    protected fun setRootFragment(fragment: BaseFragment, addToBackStack: Boolean, clearBackStack: Boolean = false) {
        if (fragment != currentRootFragment) {
            currentRootFragment = fragment
            VelleNixApplication.trackState(fragment)

            if (clearBackStack) {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            val transaction = supportFragmentManager.beginTransaction()
                    .replace(fragmentContainerId, fragment)

            if (addToBackStack) {
                transaction.addToBackStack(null)
            }

            transaction.commitAllowingStateLoss()
        }
    }

    override fun onBackPressed() {
        val fm = currentRootFragment?.fragmentManager
        // popBackStackImmediate returns false on an empty stack. super.finish() then closes the
        // activity without going through the override below, so no RESULT_OK is set.
        if (fm == null || !fm.popBackStackImmediate()) {
            super.finish()
        }
    }

    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    fun openGooglePlay() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
        }
        catch (e: ActivityNotFoundException) {
            // Falls back to the web page when no app handles the market: link.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
        }
    }
}
