/*
 * Lets the user pick which device settings a custom power mode should have, storing each choice in
 * AppPref under a StaticData key and showing it as an icon. initState reads the stored values,
 * draws the matching icons and then binds the click listeners. Each listener reads the current
 * value from AppPref, works out the next one, redraws the icon and writes the new value back, so
 * AppPref is the only state the screen keeps. The on/off rows share applyTint, while the
 * ringer-mode and screen-timeout rows step through fixed cycles. A companion object hands out one
 * shared instance of the fragment.
 */
package com.lorsaria.maxbatteryoptimizer.fragments

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.LinearLayout
import com.lorsaria.maxbatteryoptimizer.R
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref
import com.lorsaria.maxbatteryoptimizer.utils.StaticData

/**
 * The layout id comes from getLayoutId, and the setup runs in onViewCreated, once the fragment's
 * view can be looked up.
 */
class CustomModeFragment : BaseFragment() {

    private var wifiManager: WifiManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var locationManager: LocationManager? = null
    private var connectivityManager: ConnectivityManager? = null
    private var audioManager: AudioManager? = null
    /**
     * The one preferences handle that initState and every click listener read and write; it is
     * assigned in initState, so no listener works before that runs.
     */
    private var appPref: AppPref? = null

    /**
     * Passes the layout through getLayoutResource, so changing the layout means editing only that
     * method.
     */
    override fun getLayoutId(): Int? {
        return getLayoutResource()
    }

    fun getLayoutResource(): Int {
        return R.layout.fragment_two_xmode
    }

    /**
     * Setup happens here and not in onCreate because initState and the listeners need the
     * fragment's view for findViewById.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Icons are drawn from stored values before the listeners are bound inside initState, so
        // the first tap toggles from what is on screen.
        initState()
    }

    private fun initState() {
        wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        appPref = AppPref.getInstance(activity)

        // The default passed here for each key must match the default read by that key's listener.
        // If they differed, a never-saved setting would show one state, and the first tap would
        // then store the same state again.
        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivWifi), appPref?.getValue(StaticData.CUSTOM_WIFI, true)!!)
        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivBluetooth), appPref?.getValue(StaticData.CUSTOM_BLUETOOTH, false)!!)
        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivBrightness), appPref?.getValue(StaticData.CUSTOM_AUTO_BRIGHTNESS, true)!!)
        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivRotate), appPref?.getValue(StaticData.CUSTOM_AUTO_ROTATION, false)!!)

        // Ringer values are mapped as 1 to vibrate, 2 to normal, and 0 or any other number to
        // silent.
        when (appPref?.getValue(StaticData.CUSTOM_RINGER_MODE, 0)!!) {
            1 -> setModeImage(R.drawable.ic_vibrate_mode)
            2 -> setModeImage(R.drawable.ic_normal_mode)
            else -> setModeImage(R.drawable.ic_silent_mode)
        }

        // Timeouts are stored in milliseconds. The default 60000 and any value not listed here
        // both show the one-minute icon.
        when (appPref?.getValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 60000)!!) {
            15000 -> setTimeoutIcon(R.drawable.ic_15s)
            30000 -> setTimeoutIcon(R.drawable.ic_30s)
            120000 -> setTimeoutIcon(R.drawable.ic_2m)
            300000 -> setTimeoutIcon(R.drawable.ic_5m)
            600000 -> setTimeoutIcon(R.drawable.ic_10m)
            1800000 -> setTimeoutIcon(R.drawable.ic_30m)
            else -> setTimeoutIcon(R.drawable.ic_1m)
        }

        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivGps), appPref?.getValue(StaticData.CUSTOM_GPS, true)!!)
        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivData), appPref?.getValue(StaticData.CUSTOM_DATA, true)!!)
        applyTint(view?.findViewById<AppCompatImageView>(R.id.ivAirplane), appPref?.getValue(StaticData.CUSTOM_AIRPLANE, false)!!)

        // Listeners are bound last, after every icon shows its stored state.
        bindClickListeners()
    }

    private fun bindClickListeners() {
        // Each toggle row follows the same three steps: read the stored flag, tint for its
        // opposite, then save the opposite. For example, a stored true clears the tint and saves
        // false.
        view!!.findViewById<LinearLayout>(R.id.llWifi).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_WIFI, true)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivWifi), !isActive)
            appPref?.setValue(StaticData.CUSTOM_WIFI, !isActive)
        }
        view!!.findViewById<LinearLayout>(R.id.llBluetooth).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_BLUETOOTH, false)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivBluetooth), !isActive)
            appPref?.setValue(StaticData.CUSTOM_BLUETOOTH, !isActive)
        }
        view!!.findViewById<LinearLayout>(R.id.llBrightness).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_AUTO_BRIGHTNESS, true)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivBrightness), !isActive)
            appPref?.setValue(StaticData.CUSTOM_AUTO_BRIGHTNESS, !isActive)
        }
        view!!.findViewById<LinearLayout>(R.id.llRotate).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_AUTO_ROTATION, false)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivRotate), !isActive)
            appPref?.setValue(StaticData.CUSTOM_AUTO_ROTATION, !isActive)
        }
        // Tapping cycles the ringer mode: 0 (silent) goes to 2 (normal), 2 goes to 1 (vibrate),
        // and 1 goes back to 0. Any unrecognised stored value is treated like 0 and becomes 2.
        view!!.findViewById<LinearLayout>(R.id.llMode).setOnClickListener {
            var mode = appPref?.getValue(StaticData.CUSTOM_RINGER_MODE, 0)!!
            when (mode) {
                1 -> {
                    appPref?.setValue(StaticData.CUSTOM_RINGER_MODE, 0)
                    setModeImage(R.drawable.ic_silent_mode)
                }
                2 -> {
                    appPref?.setValue(StaticData.CUSTOM_RINGER_MODE, 1)
                    setModeImage(R.drawable.ic_vibrate_mode)
                }
                else -> {
                    appPref?.setValue(StaticData.CUSTOM_RINGER_MODE, 2)
                    setModeImage(R.drawable.ic_normal_mode)
                }
            }
        }
        // The stored timeout is read again on each tap, so the step always starts from the saved
        // value, not from the icon.
        view!!.findViewById<LinearLayout>(R.id.llTimeout).setOnClickListener {
            var timeout = appPref?.getValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 60000)!!
            advanceTimeout(timeout)
        }
        view!!.findViewById<LinearLayout>(R.id.llGps).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_GPS, true)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivGps), !isActive)
            appPref?.setValue(StaticData.CUSTOM_GPS, !isActive)
        }
        view!!.findViewById<LinearLayout>(R.id.llData).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_DATA, true)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivData), !isActive)
            appPref?.setValue(StaticData.CUSTOM_DATA, !isActive)
        }
        view!!.findViewById<LinearLayout>(R.id.llAirplane).setOnClickListener {
            var isActive = appPref?.getValue(StaticData.CUSTOM_AIRPLANE, false)!!
            applyTint(view?.findViewById<AppCompatImageView>(R.id.ivAirplane), !isActive)
            appPref?.setValue(StaticData.CUSTOM_AIRPLANE, !isActive)
        }
    }

    /**
     * Steps through 15s, 30s, 1m, 2m, 5m, 10m, 30m and then back to 15s, saving the new value and
     * setting its icon. A value outside this list matches no branch, so nothing is saved or
     * redrawn. For example, 45000 stays 45000 on every tap, even though initState shows it as 1m.
     */
    private fun advanceTimeout(currentTimeout: Int) {
        when (currentTimeout) {
            15000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 30000)
                setTimeoutIcon(R.drawable.ic_30s)
            }
            30000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 60000)
                setTimeoutIcon(R.drawable.ic_1m)
            }
            60000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 120000)
                setTimeoutIcon(R.drawable.ic_2m)
            }
            120000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 300000)
                setTimeoutIcon(R.drawable.ic_5m)
            }
            300000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 600000)
                setTimeoutIcon(R.drawable.ic_10m)
            }
            600000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 1800000)
                setTimeoutIcon(R.drawable.ic_30m)
            }
            1800000 -> {
                appPref?.setValue(StaticData.CUSTOM_SCREEN_TIMEOUT, 15000)
                setTimeoutIcon(R.drawable.ic_15s)
            }
        }
    }

    /**
     * An active setting tints the icon with colorPrimary. An inactive one clears the tint list so
     * the drawable shows its own colors. Each view tints its own copy (mutate), so pages sharing
     * the resource keep their colors. Both need a non-null drawable and an attached activity.
     */
    private fun applyTint(view: AppCompatImageView?, isActive: Boolean) {
        if (isActive) {
            DrawableCompat.setTint(view?.drawable!!.mutate(), ContextCompat.getColor(activity?.baseContext!!, R.color.colorPrimary))

        } else {
            DrawableCompat.setTintList(view?.drawable!!.mutate(), null)
        }
    }

    /**
     * The image is set before the drawable is fetched, so mutate and the tint act on the new icon.
     * Timeout icons are always tinted with colorPrimary.
     */
    private fun setTimeoutIcon(iconId: Int) {
        view?.findViewById<AppCompatImageView>(R.id.ivTimeout)?.setImageResource(iconId)
        DrawableCompat.setTint(view?.findViewById<AppCompatImageView>(R.id.ivTimeout)?.drawable!!.mutate(), ContextCompat.getColor(activity?.baseContext!!, R.color.colorPrimary))
    }

    /**
     * Like setTimeoutIcon, this swaps the image first and then tints a mutated copy of the new
     * drawable.
     */
    private fun setModeImage(modeIconId: Int) {
        view?.findViewById<AppCompatImageView>(R.id.ivMode)?.setImageResource(modeIconId)
        var drawable = view?.findViewById<AppCompatImageView>(R.id.ivMode)?.drawable!!.mutate()
        // Silent counts as the inactive state, so its tint is cleared like an off toggle in
        // applyTint. Vibrate and normal get colorPrimary.
        if (modeIconId == R.drawable.ic_silent_mode) {
            DrawableCompat.setTintList(drawable, null)
        } else {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity?.baseContext!!, R.color.colorPrimary))
        }
    }

    companion object {
        /**
         * Held in the companion object, so the cached fragment lives as long as the process.
         */
        private var instance: CustomModeFragment? = null
        /**
         * The simple class name, stored in the arguments bundle that getFragment builds.
         */
        private val TAG = CustomModeFragment::class.java.simpleName

        /**
         * Returns one cached instance for the whole process, so every caller gets the same
         * fragment. The arguments bundle holding TAG under StaticData.tagKey is attached only when that
         * instance is first built.
         */
        fun getFragment(): Fragment {
            // Only the first call builds the fragment and its arguments. Later calls return that
            // same object unchanged.
            if (instance == null) {
                instance = CustomModeFragment()
                val args = Bundle()
                args.putString(StaticData.tagKey, TAG)
                instance?.arguments = args
                return instance!!
            }
            return instance!!
        }
    }
}
