/*
 * Shows the settings page with the app version and three actions: check for an update, open the
 * help page, and open the store listing through the host activity. The host is captured in
 * onAttach. Once the activity is created, it is used to set the title, the up button and the click
 * handlers. An update check runs through one AppUpdaterUtils kept in a field. Its listener either
 * offers the store or reports the result through showError, and onDestroyView stops that checker.
 */
package com.vellenix.ui.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.objects.Update
import com.vellenix.BuildConfig
import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.view.RobotoTextView

class SettingsFragment : BaseFragment() {
    private lateinit var activity: SettingsActivity
    private var appUpdaterUtils: AppUpdaterUtils? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is attached to any host other than
        // SettingsActivity.
        activity = context as SettingsActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity.setTitle(R.string.title_settings)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val version = view!!.findViewById<RobotoTextView>(R.id.version)
        version.text = String.format(getString(R.string.current_version, BuildConfig.VERSION_NAME))

        view!!.findViewById<RelativeLayout>(R.id.checkForUpdate).setOnClickListener {
            // Each click stops the earlier checker and builds a new one; the field keeps only the
            // latest, which onDestroyView stops.
            appUpdaterUtils?.stop()
            appUpdaterUtils = AppUpdaterUtils(activity).withListener(object : AppUpdaterUtils.UpdateListener {
                override fun onSuccess(update: Update, isUpdateAvailable: Boolean) {

                    // When a newer version exists, a non-cancelable dialog titled with that
                    // version offers the store; No just dismisses it.
                    if (isUpdateAvailable) {
                        AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.new_version_title, update.latestVersion))
                                .setMessage(R.string.new_version_message)
                                .setPositiveButton(R.string.btn_yes, { _: DialogInterface, _: Int -> activity.openGooglePlay() })
                                .setNegativeButton(R.string.btn_no, null)
                                .setCancelable(false)
                                .show()
                    } else {
                        // showError also carries the no-update notice, not only failures.
                        showError(R.string.you_have_the_latest_version)
                    }
                }

                override fun onFailed(error: AppUpdaterError) {
                    showError(R.string.load_error)
                }
            })
            appUpdaterUtils?.start()
        }

        view!!.findViewById<RelativeLayout>(R.id.getHelp).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/help"))) }
        view!!.findViewById<RelativeLayout>(R.id.rateUs).setOnClickListener { activity.openGooglePlay() }
    }

    override fun onDestroyView() {
        // Stopped before the view goes away, so no late result callback runs after it.
        appUpdaterUtils?.stop()
        super.onDestroyView()
    }

    /**
     * The view!! call throws outside the span from onCreateView to onDestroyView, so callers must
     * run while the view exists.
     */
    override fun getRootView(): View = view!!.findViewById<RelativeLayout>(R.id.rootView)
}
