/*
 * Lets the user pick a boost level from four pager pages (2x, 3x, 5x, custom) and saves the choice
 * under SELECTED_BOOST_MODE in AppPref. On start, the saved value picks the first page shown.
 * Every page change then refreshes the header label and the instruction checkboxes for that page.
 * Pressing the select button first checks overlay and notification-policy access; 2x and 3x are
 * then saved at once, while 5x and custom go through applyBoostMode, which also needs the
 * force-stop accessibility service. Each exit the code starts goes through onBackPressed, and pref
 * must be set in setupViews before the other methods read it.
 */
package com.lorsaria.maxbatteryoptimizer.activities

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.view.View

import com.lorsaria.maxbatteryoptimizer.R
import com.lorsaria.maxbatteryoptimizer.adapters.ModePagerAdapter
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete
import com.lorsaria.maxbatteryoptimizer.utils.AdUtils
import com.lorsaria.maxbatteryoptimizer.utils.PopUtils
import com.lorsaria.maxbatteryoptimizer.utils.StaticData
import com.lorsaria.maxbatteryoptimizer.utils.StaticUtils

import kotlinx.android.synthetic.main.activity_boost_mode_selection.*

class BoostModeSelectionActivity : BaseActivity(), Complete {

    private var pref: AppPref? = null
    private var awaitingOverlayPermission: Boolean = false

    override fun getLayoutId(): Int? {
        return getLayoutResource()
    }

    // Runs when the base class invokes the Complete callback returned by getCompleteCallback, and
    // repeats the ad setup that setupViews also performs.
    override fun onComplete() {
        AdUtils.loadBannerAd(findViewById(R.id.rlAds), context)
        AdUtils.initInterstitialAd(context)
    }

    override fun getCompleteCallback(): Complete {
        return this
    }

    protected fun getLayoutResource(): Int {
        return R.layout.activity_boost_mode_selection
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        // context is a field inherited from BaseActivity, so it is assigned first; AppPref and the
        // ad helpers below then receive this activity.
        context = this
        pref = AppPref.getInstance(context)
        // Find the ViewPager by its ID
        val viewPager: ViewPager = findViewById(R.id.vpBoostModes)
        // Set the adapter for the ViewPager
        viewPager.adapter = ModePagerAdapter(supportFragmentManager)
        vpBoostModes.offscreenPageLimit = 0
        AdUtils.loadBannerAd(findViewById(R.id.rlAds), context)
        AdUtils.initInterstitialAd(context)
        // The stored mode defaults to the two_x string, so a fresh install opens on page 0. If
        // pref were null, value is null, no branch below matches, the pager stays on its default
        // page and updateModeLabel changes nothing.
        val value = if (pref != null) pref!!.getValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.two_x)) else null
        // The page order is fixed as 0 = two_x, 1 = three_x, 2 = five_x and 3 = custom. The same
        // mapping is repeated in onPageSelected, the select button handler and applyBoostMode, so
        // all of them must change together.
        if (value == getString(R.string.two_x)) {
            vpBoostModes.currentItem = 0
        } else if (value == getString(R.string.three_x)) {
            vpBoostModes.currentItem = 1
        } else if (value == getString(R.string.five_x)) {
            vpBoostModes.currentItem = 2
        } else if (value == getString(R.string.custom)) {
            vpBoostModes.currentItem = 3
        }
        updateModeLabel(value)
        // Called directly because currentItem was set before the page listener is attached, so
        // onPageSelected does not run for the initial page.
        setupInstructionCheckboxes(vpBoostModes.currentItem)
        vpBoostModes?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
            }

            // Keeps the label and checkboxes in step with swipes and with code-driven currentItem
            // changes, such as those made by the label clicks below.
            override fun onPageSelected(position: Int) {
                vpBoostModes.currentItem = position
                when (position) {
                    0 -> updateModeLabel(getString(R.string.two_x))
                    1 -> updateModeLabel(getString(R.string.three_x))
                    2 -> updateModeLabel(getString(R.string.five_x))
                    3 -> updateModeLabel(getString(R.string.custom))
                }
                setupInstructionCheckboxes(position)
            }


            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Tapping the label moves forward one page. For example, with the label showing three_x,
        // currentItem becomes 2 and onPageSelected then sets the label to five_x. On the custom
        // page the text is invisible, so ivBoostMode is the control shown there and it jumps back
        // to page 0.
        tvBoostMode.setOnClickListener {
            if (tvBoostMode.text == getString(R.string.two_x)) {
                vpBoostModes.currentItem = 1
            } else if (tvBoostMode.text == getString(R.string.three_x)) {
                vpBoostModes.currentItem = 2
            } else if (tvBoostMode.text == getString(R.string.five_x)) {
                vpBoostModes.currentItem = 3
            }
        }
        ivBoostMode.setOnClickListener { vpBoostModes.currentItem = 0 }
        // Permissions are checked before anything is saved. If either one is missing, the matching
        // request starts and nothing is stored, so the user must press again after granting it.
        btnSelectMode.setOnClickListener {
            if (!hasRequiredPermissions()) return@setOnClickListener
            when (vpBoostModes.currentItem) {
                0 -> {
                    pref?.setValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.two_x))
                    onBackPressed()
                }
                1 -> {
                    pref?.setValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.three_x))
                    onBackPressed()
                }
                // 5x is not saved here but in applyBoostMode, and only once the force-stop
                // accessibility service is enabled.
                2 -> {
                    applyBoostMode(vpBoostModes.currentItem)
                }
                3 -> {
                    // On the custom page the force-stop checkbox decides the path. If it is
                    // checked, the choice goes through applyBoostMode. If it is unchecked, the
                    // activity closes without writing SELECTED_BOOST_MODE, so the previously
                    // stored mode stays.
                    if (cbInstruction3.isChecked) {
                        applyBoostMode(vpBoostModes.currentItem)
                    } else {
                        onBackPressed()
                    }
                }
            }
        }
        ivBack.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        if (awaitingOverlayPermission) {
            awaitingOverlayPermission = false
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.provider.Settings.canDrawOverlays(context)) {
                onBackPressed()
            }
        }
    }

    // Below Android M it returns before showing anything. Otherwise, when access is missing, the
    // dialog's positive action opens the system Do Not Disturb access screen, and the result comes
    // back in onActivityResult.
    private fun showNotificationPolicyDialog() {
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val isNotificationPolicyAccessGranted =
            notificationManager.isNotificationPolicyAccessGranted
        if (!isNotificationPolicyAccessGranted) {
            PopUtils.showPermissionDialog(this@BoostModeSelectionActivity,
                getString(R.string.notification_policy_access_permission),
                getString(R.string.notification_policy_access_permission_text_2),
                false,
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
                        run {
                            val intent =
                                Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                            // Request code 444 ties this launch to the matching branch in
                            // onActivityResult.
                            startActivityForResult(intent, 444)
                        }
                    }

                }, object : View.OnClickListener {
                    override fun onClick(view: View) {
                    }

                })
        }
    }

    // Returns true only when overlay permission (treated as granted below M) and
    // notification-policy access are both present. Otherwise one press can open the overlay
    // settings screen and also show the access dialog, whichever are missing, and then return
    // false.
    private fun hasRequiredPermissions(): Boolean {
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.canDrawOverlays(
                context
            )) && isNotificationPolicyGranted()
        ) return true
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(
                context
            )
        )
            requestOverlayPermission()
        if (!isNotificationPolicyGranted()) {
            showNotificationPolicyDialog()
        }
        return false
    }

    // A result other than RESULT_OK from the access screen brings up a warning dialog whose OK
    // re-runs showNotificationPolicyDialog. That method re-checks the real grant, so it shows
    // nothing if access was given after all. Other request codes, such as 864, are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            444 -> {
                if (resultCode != Activity.RESULT_OK) {
                    PopUtils.showConfirmDialog(context,
                        getString(R.string.warning),
                        getString(R.string.error_dnd_warning),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        false,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                showNotificationPolicyDialog()
                            }

                        },
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }

                        })
                }
            }
        }
    }

    private fun isNotificationPolicyGranted(): Boolean {
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Below Android M there is no notification-policy access to grant, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val isNotificationPolicyAccessGranted =
            notificationManager.isNotificationPolicyAccessGranted
        if (!isNotificationPolicyAccessGranted) {
            return false
        } else return true
    }

    // Every close path in this activity ends here, so the interstitial is requested before finish
    // on each exit, including after a successful selection.
    override fun onBackPressed() {
        AdUtils.showInterstitialAd(context)
        finish()
    }

    // A null or unknown value matches no branch and leaves both views as they were. For custom the
    // text uses INVISIBLE rather than GONE, so it keeps its layout space while the image is shown.
    private fun updateModeLabel(prefValue: String?) {
        if (prefValue == getString(R.string.two_x)) {
            tvBoostMode.visibility = View.VISIBLE
            ivBoostMode.visibility = View.GONE
            tvBoostMode.text = getString(R.string.two_x)
        } else if (prefValue == getString(R.string.three_x)) {
            tvBoostMode.visibility = View.VISIBLE
            ivBoostMode.visibility = View.GONE
            tvBoostMode.text = getString(R.string.three_x)
        } else if (prefValue == getString(R.string.five_x)) {
            tvBoostMode.visibility = View.VISIBLE
            ivBoostMode.visibility = View.GONE
            tvBoostMode.text = getString(R.string.five_x)
        } else if (prefValue == getString(R.string.custom)) {
            tvBoostMode.visibility = View.INVISIBLE
            ivBoostMode.visibility = View.VISIBLE
        }
    }

    // Rebuilds the checkbox state on every page change. All three boxes start checked and locked,
    // and then only the 5x and custom pages show the third box.
    private fun setupInstructionCheckboxes(position: Int) {
        // Initially set all checkboxes to checked
        cbInstruction1.isChecked = true
        cbInstruction2.isChecked = true
        cbInstruction3.isChecked = true

        cbInstruction1.isClickable = false
        cbInstruction2.isClickable = false
        cbInstruction3.isClickable = false
        cbInstruction1.isFocusable = false
        cbInstruction2.isFocusable = false
        cbInstruction3.isFocusable = false

        // Remove checked change listeners
        cbInstruction1.setOnCheckedChangeListener(null)
        cbInstruction2.setOnCheckedChangeListener(null)
        cbInstruction3.setOnCheckedChangeListener(null)

        if (position == 2 || position == 3) {
            cbInstruction3.visibility = View.VISIBLE
            // Only the custom page lets the user toggle the second and third boxes. Their states
            // are loaded from CUSTOM_KILL_BACKGROUND_APPS and CUSTOM_FORCE_STOP, and both default
            // to true.
            if (position == 3) {
                cbInstruction2.isClickable = true
                cbInstruction3.isClickable = true
                cbInstruction2.isFocusable = true
                cbInstruction3.isFocusable = true
                cbInstruction2.isChecked = pref?.getValue(StaticData.CUSTOM_KILL_BACKGROUND_APPS, true)!!
                cbInstruction3.isChecked = pref?.getValue(StaticData.CUSTOM_FORCE_STOP, true)!!
                // Click listeners save only the user's taps, because the isChecked assignments
                // above do not fire them. By the time a listener runs, the box has already
                // toggled, so it stores the new state. The first box is never editable.
                cbInstruction2.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        pref?.setValue(
                            StaticData.CUSTOM_KILL_BACKGROUND_APPS,
                            cbInstruction2.isChecked
                        )
                    }
                })
                cbInstruction3.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        pref?.setValue(StaticData.CUSTOM_FORCE_STOP, cbInstruction3.isChecked)
                    }
                })
            }
        } else {
            cbInstruction3.visibility = View.GONE
        }

    }

    // mode is the pager index: 2 saves five_x and any other value saves custom. If the force-stop
    // accessibility service is off, a dialog either opens its settings screen or shows a denial
    // message; nothing is saved and the activity stays open.
    private fun applyBoostMode(mode: Int) {
        if (!StaticUtils.isForceStopServiceEnabled(this)) {
            PopUtils.showAllowDenyDialog(context,
                getString(R.string.dialog_accessibility_desc),
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        openAccessibilitySettings()
                    }

                }, object : View.OnClickListener {
                    override fun onClick(view: View) {
                        showMessage(
                            getString(R.string.error_permission_denied, getString(R.string.error_select_boost_mode)),
                            true
                        )
                    }

                })
        } else {
            if (StaticUtils.isForceStopServiceEnabled(context)) {

                if (mode == 2) {
                    pref?.setValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.five_x))
                } else pref?.setValue(StaticData.SELECTED_BOOST_MODE, getString(R.string.custom))
            }
            onBackPressed()
        }
    }

    private fun openAccessibilitySettings() {
        val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
        startActivityForResult(intent, 864)
    }

    // Opens this app's own overlay settings page through a package: URI. The result is not
    // awaited, so the next press of the select button re-checks it through hasRequiredPermissions.
    private fun requestOverlayPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) TODO("VERSION.SDK_INT < M")
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${packageName}")
        )
        startActivity(intent)
    }
}
