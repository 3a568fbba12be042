/*
 * Shows a panel of quick switches for Wi-Fi, Bluetooth, brightness mode, auto-rotate, ringer mode
 * and screen timeout, plus shortcuts that open the system location, general and airplane settings
 * screens. onCreate runs initialize, whose initServices fetches the system services, reads each
 * current state and styles the icons; it then wires the taps and registers a broadcast receiver
 * and a rotation observer. Taps either write the setting directly or open a settings screen; the
 * receiver, the observer and onActivityResult then re-read the state so the icons follow changes
 * made anywhere. An icon tinted with colorPrimary means on, and an icon with its tint cleared
 * means off.
 */
package com.lorsaria.maxbatteryoptimizer.activities

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatImageView

import com.lorsaria.maxbatteryoptimizer.R
import com.lorsaria.maxbatteryoptimizer.datalayers.storage.AppPref
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete
import com.lorsaria.maxbatteryoptimizer.utils.AdUtils

import java.lang.reflect.Method

import kotlinx.android.synthetic.main.activity_power_settings.*

class PowerSettingsActivity : BaseActivity(), Complete {

    // The service handles stay null until initServices runs from onCreate, so no helper that reads
    // them may be called before that.
    private var wifiManager: WifiManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var locationManager: LocationManager? = null
    private var connectivityManager: ConnectivityManager? = null
    private var audioManager: AudioManager? = null
    private var notificationManager: NotificationManager? = null
    private var appPref: AppPref? = null


    override fun getLayoutId(): Int? {
        return R.layout.activity_power_settings
    }

    override fun getCompleteCallback(): Complete {
        return this
    }

    // BaseActivity gets this activity through getCompleteCallback; each onComplete call loads the
    // native ad and the interstitial again, just as initialize does.
    override fun onComplete() {
        AdUtils.loadNativeAd(flNativeAd, this)
        AdUtils.initInterstitialAd(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize()
        // The receiver and observer are registered after initialize, so the icons already hold
        // their first state when the first event arrives.
        registerReceivers()
    }

    private fun registerReceivers() {
        // The single stateReceiver is registered once per action and onReceive tells the events
        // apart by the intent action.
        registerReceiver(stateReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        registerReceiver(stateReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        registerReceiver(stateReceiver, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        registerReceiver(stateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerReceiver(stateReceiver, IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION))
        // The interruption-filter action exists only from API 23; onReceive has no branch for it,
        // so it has no effect on the icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(stateReceiver, IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
        }
        // With notifyForDescendants set to true, changes to the auto-rotate setting reach
        // rotationObserver, which re-tints the rotate icon.
        contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver)

    }

    private fun initialize() {
        initServices()
        AdUtils.loadNativeAd(flNativeAd, this)
        AdUtils.initInterstitialAd(context)
        setClickListeners()
    }

    private fun setClickListeners() {
        ivBack.setOnClickListener { onBackPressed() }
        llWifi.setOnClickListener {
            // The icon is tinted at once, before the platform confirms the change; stateReceiver
            // later sets it again when the enabled or disabled broadcast arrives.
            if (isWifiEnabled()) {
                wifiManager?.isWifiEnabled = false
                setIconTint(ivWifi, false)
            } else {
                wifiManager?.isWifiEnabled = true
                setIconTint(ivWifi, true)
            }
        }
        llBluetooth.setOnClickListener {
            if (isBluetoothEnabled()) {
                bluetoothAdapter?.disable()
                setIconTint(ivBluetooth, false)
            } else {
                bluetoothAdapter?.enable()
                setIconTint(ivBluetooth, true)
            }
        }

        llBrightness.setOnClickListener {
            // After writing the opposite mode, the icon is tinted from a fresh read, so it shows
            // the stored mode even if the write did not take effect.
            if (isBrightnessAuto()) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            } else {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            }
            setIconTint(ivBrightness, isBrightnessAuto())
        }

        llRotate.setOnClickListener {
            // Reads 0 as the default when the key is missing, so a missing setting counts as off
            // and a tap turns rotation on.
            if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                writeAutoRotate(context, false)
            } else {
                writeAutoRotate(context, true)
            }
            setIconTint(ivRotate, isAutoRotateEnabled())

        }

        llMode.setOnClickListener {
            // Cycles normal, then vibrate, then silent, then normal again; any other mode, or a
            // null audioManager, falls to the else branch, which asks for normal.
            when (audioManager?.ringerMode) {
                AudioManager.RINGER_MODE_NORMAL -> {
                    audioManager?.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                    setModeIcon(R.drawable.ic_vibrate_mode)
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    audioManager?.ringerMode = AudioManager.RINGER_MODE_SILENT
                    setModeIcon(R.drawable.ic_silent_mode)
                }
                else -> {
                    audioManager?.ringerMode = AudioManager.RINGER_MODE_NORMAL
                    setModeIcon(R.drawable.ic_normal_mode)
                }
            }
        }


        llTimeout.setOnClickListener {
            // Uses 30000 as the default when the key is missing, so the first tap then moves the
            // timeout to 60000.
            val timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
            setScreenTimeout(timeout)
        }

        llGps.setOnClickListener {
            // Request code 1110 makes onActivityResult re-read the GPS provider when the user
            // comes back.
            val gpsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivityForResult(gpsIntent, 1110)
        }

        llData.setOnClickListener {
            // Opens the general settings with no result request; the data icon is updated only
            // through connectivity broadcasts.
            val dataIntent = Intent(Settings.ACTION_SETTINGS)
            startActivity(dataIntent)
        }

        llAirplane.setOnClickListener {
            // Request code 1210 makes onActivityResult re-read the airplane-mode setting on
            // return.
            val planeIntent = Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
            startActivityForResult(planeIntent, 1210)
        }

    }

    // Steps the screen timeout to the next preset, wrapping from 30 minutes back to 15 seconds
    private fun setScreenTimeout(timeout: Int) {
        // Only the seven preset values match; any other stored timeout, such as 45000, matches no
        // branch, so the tap writes nothing and leaves the icon as it is. For example, 120000
        // becomes 300000 and the icon shows five minutes.
        when (timeout) {
            15000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
                setTimeoutIcon(R.drawable.ic_30s)
            }
            30000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
                setTimeoutIcon(R.drawable.ic_1m)
            }
            60000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000)
                setTimeoutIcon(R.drawable.ic_2m)
            }
            120000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 300000)
                setTimeoutIcon(R.drawable.ic_5m)
            }
            300000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 600000)
                setTimeoutIcon(R.drawable.ic_10m)
            }
            600000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 1800000)
                setTimeoutIcon(R.drawable.ic_30m)
            }
            1800000 -> {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000)
                setTimeoutIcon(R.drawable.ic_15s)
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The state is re-read no matter what resultCode is, because the settings screens may not
        // report whether anything changed.
        when (requestCode) {
            1110 ->
                setIconTint(ivGps, isGpsEnabled())
            1210 ->
                setIconTint(ivAirplane, isAirplaneModeOn())
            1310 ->
                setIconTint(ivData, isMobileDataOn())

        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    // Stores 1 for on and 0 for off, the same values isAutoRotateEnabled and the rotate click
    // check against.
    private fun writeAutoRotate(context: Context, enable: Boolean) {
        Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, (if (enable) 1 else 0))
    }

    private fun initServices() {
        // context is assigned first because setIconTint, setModeIcon and setTimeoutIcon all read
        // it to resolve colorPrimary.
        context = this
        // The Wi-Fi service is taken from the application context, while the other services come
        // from the activity.
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        appPref = AppPref.getInstance(context)
        setIconTint(ivWifi, isWifiEnabled())
        setIconTint(ivBluetooth, isBluetoothEnabled())
        setIconTint(ivBrightness, isBrightnessAuto())
        setIconTint(ivRotate, isAutoRotateEnabled())
        // A ringer mode that is not one of these three leaves the mode icon as the layout shows
        // it.
        when (audioManager!!.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> setModeIcon(R.drawable.ic_normal_mode)
            AudioManager.RINGER_MODE_VIBRATE -> setModeIcon(R.drawable.ic_vibrate_mode)
            AudioManager.RINGER_MODE_SILENT -> setModeIcon(R.drawable.ic_silent_mode)
        }
        val timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        // A timeout outside the presets leaves the timeout icon as the layout shows it, while a
        // tap stays a no-op until the value is changed elsewhere.
        when (timeout) {
            15000 -> setTimeoutIcon(R.drawable.ic_15s)
            30000 -> setTimeoutIcon(R.drawable.ic_30s)
            60000 -> setTimeoutIcon(R.drawable.ic_1m)
            120000 -> setTimeoutIcon(R.drawable.ic_2m)
            300000 -> setTimeoutIcon(R.drawable.ic_5m)
            600000 -> setTimeoutIcon(R.drawable.ic_10m)
            1800000 -> setTimeoutIcon(R.drawable.ic_30m)

        }


        setIconTint(ivGps, isGpsEnabled())
        setIconTint(ivData, isMobileDataOn())
        setIconTint(ivAirplane, isAirplaneModeOn())
    }

    // Both branches apply `!!` to the view's drawable, so a view with no image throws a
    // NullPointerException.
    private fun setIconTint(imageView: AppCompatImageView?, isEnable: Boolean) {
        if (isEnable) {
            DrawableCompat.setTint(imageView?.drawable!!, ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            DrawableCompat.setTintList(imageView?.drawable!!, null)
        }
    }

    private fun setTimeoutIcon(icon: Int) {
        ivTimeout?.setImageResource(icon)
        // The timeout icon is always tinted, because each preset is a state and none stands for
        // off.
        DrawableCompat.setTint(ivTimeout?.drawable!!, ContextCompat.getColor(context, R.color.colorPrimary))
    }

    private fun setModeIcon(icon: Int) {
        ivMode?.setImageResource(icon)
        // Silent mode has its tint cleared so it looks off, while normal and vibrate are tinted
        // like an enabled switch.
        if (icon == R.drawable.ic_silent_mode) {
            DrawableCompat.setTintList(ivMode?.drawable!!, null)
        } else {
            DrawableCompat.setTint(ivMode?.drawable!!, ContextCompat.getColor(context, R.color.colorPrimary))
        }
    }

    private fun isAirplaneModeOn(): Boolean {
        // Any nonzero value counts as on; 0 is used when the key is missing.
        return Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    // Mobile data state is read through the hidden getMobileDataEnabled method
    private fun isMobileDataOn(): Boolean {
        try {
            // The class is looked up from the runtime class of connectivityManager; any failure,
            // including a null manager or a missing method, is caught and gives false.
            val method: Method = Class.forName(connectivityManager?.javaClass?.name).getDeclaredMethod("getMobileDataEnabled")
            method.isAccessible = true
            return method.invoke(connectivityManager) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun isGpsEnabled(): Boolean {
        // With `!!`, a null locationManager throws instead of giving false.
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)!!
    }


    private fun isAutoRotateEnabled(): Boolean {
        return Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    private fun isBrightnessAuto(): Boolean {
        try {
            // This getInt has no default, so a missing key throws SettingNotFoundException, which
            // is caught, and the mode is reported as manual.
            val mode: Int = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE)
            return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun isBluetoothEnabled(): Boolean {
        // With `!!`, a device without a default adapter throws here instead of giving false.
        return bluetoothAdapter?.isEnabled!!
    }

    private fun isWifiEnabled(): Boolean {
        return wifiManager?.isWifiEnabled!!
    }

    override fun onDestroy() {
        // One unregisterReceiver call removes the receiver together with all the filters it was
        // registered with in registerReceivers.
        unregisterReceiver(stateReceiver)
        contentResolver.unregisterContentObserver(rotationObserver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The interstitial is requested and finish runs right away, whether or not an ad is shown.
        AdUtils.showInterstitialAd(context)
        finish()
    }


    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != null) {
                when (intent.action) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        val extraState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)
                        // Only the final states change the icon; intermediate states such as
                        // enabling or disabling, and a missing extra read as -1, are ignored.
                        if (WifiManager.WIFI_STATE_ENABLED == extraState) {
                            setIconTint(ivWifi, true)
                        } else if (WifiManager.WIFI_STATE_DISABLED == extraState) {
                            setIconTint(ivWifi, false)
                        }
                    }
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                        // Both final states re-read the adapter rather than trusting the extra, so
                        // the icon follows what isBluetoothEnabled reports.
                        if (BluetoothAdapter.STATE_OFF == state) {
                            setIconTint(ivBluetooth, isBluetoothEnabled())
                        } else if (BluetoothAdapter.STATE_ON == state) {
                            setIconTint(ivBluetooth, isBluetoothEnabled())
                        }
                    }

                    AudioManager.RINGER_MODE_CHANGED_ACTION -> {
                        // A missing extra defaults to normal; every mode other than vibrate and
                        // normal is shown as silent.
                        when (intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL)) {
                            AudioManager.RINGER_MODE_VIBRATE -> setModeIcon(R.drawable.ic_vibrate_mode)
                            AudioManager.RINGER_MODE_NORMAL -> setModeIcon(R.drawable.ic_normal_mode)
                            else -> setModeIcon(R.drawable.ic_silent_mode)
                        }
                    }

                    Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                        // The "state" extra is true when airplane mode turns on; a missing extra
                        // defaults to false, which clears the tint.
                        val state = intent.getBooleanExtra("state", false)
                        setIconTint(ivAirplane, state)

                    }
                    ConnectivityManager.CONNECTIVITY_ACTION -> {
                        // The extra is only sent when no network is left, so a broadcast without it
                        // shows the data icon as on. The broadcast covers any network, so the icon
                        // follows connectivity in general, not mobile data alone.
                        val noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                        setIconTint(ivData, !noConnection)
                    }

                    LocationManager.PROVIDERS_CHANGED_ACTION -> {
                        // The provider-changed broadcast carries no GPS state, so the provider is
                        // queried again.
                        setIconTint(ivGps, isGpsEnabled())
                    }
                }
            }
        }
    }

    // Handler() binds to the looper of the thread that constructs the activity, so onChange runs
    // on that thread and may touch the views.
    private val rotationObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            setIconTint(ivRotate, isAutoRotateEnabled())
        }
    }

}
