/*
 * Shows live battery readings on one screen and places ads around them. In onCreate the screen
 * registers for the ACTION_BATTERY_CHANGED broadcast, and onDestroy unregisters it. Each broadcast
 * goes through the receiver, which fills the text views for temperature, voltage, level, power
 * source, health, capacity and technology. An interstitial ad is prepared during setup and shown
 * when the user leaves. A native ad is loaded during setup and again when onComplete fires through
 * the Complete callback given to BaseActivity.
 */
package com.lorsaria.maxbatteryoptimizer.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.FrameLayout

import com.lorsaria.maxbatteryoptimizer.R
import com.lorsaria.maxbatteryoptimizer.interfaces.Complete
import com.lorsaria.maxbatteryoptimizer.utils.AdUtils
import kotlinx.android.synthetic.main.activity_battery_info.*

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class BatteryInfoActivity : BaseActivity(), Complete {

    /**
     * Gives BaseActivity the layout through layoutResId, so both always name the same resource.
     */
    override fun getLayoutId(): Int? {
        return layoutResId
    }

    override fun getCompleteCallback(): Complete {
        return this
    }

    /**
     * Loads the native ad into the synthetic flNativeAd view again and re-initialises the
     * interstitial, using the context set in setupReceiver.
     */
    override fun onComplete() {
        AdUtils.loadNativeAd(flNativeAd, this)
        AdUtils.initInterstitialAd(context)
    }


    protected val layoutResId: Int
        get() = R.layout.activity_battery_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupReceiver()
    }

    /**
     * Assigning context comes first because both AdUtils calls here, and onBackPressed later, read
     * it.
     */
    private fun setupReceiver() {
        context = this
        AdUtils.initInterstitialAd(context)
        AdUtils.loadNativeAd(findViewById<FrameLayout>(R.id.flNativeAd), this)
        setupBackButton()
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering, without waiting for a change.
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(batteryReceiver, intentFilter)
    }

    private fun setupBackButton() {
        val ivBack = findViewById<AppCompatImageView>(R.id.ivBack)
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    /**
     * Pairs with the registration in onCreate, and runs before super.onDestroy while the receiver
     * is still registered.
     */
    override fun onDestroy() {
        unregisterReceiver(batteryReceiver)
        super.onDestroy()
    }

    /**
     * The interstitial is asked to show, and the activity finishes whether or not an ad appears.
     */
    override fun onBackPressed() {
        AdUtils.showInterstitialAd(context)
        finish()
    }

    private var batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceive(context: Context, batteryIntent: Intent) {
                // Any exception is only printed, so views set before the failing step keep their
                // new values.
                try {
                    val present = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
                    // The extra is in tenths of a degree Celsius, and a missing extra reads as 0.
                    val temperature =
                        batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0).toFloat()


                    if (temperature > 0) {
                        // For example, an extra of 312 becomes 31.2 and is shown as "31.2"
                        // followed by the unit.
                        val formattedTemperature = java.lang.String.format("%s", temperature / 10)

                        val temperatureText = formattedTemperature + getString(R.string.space) + getString(R.string.degress_celcius)
                        tvTemperature.text = temperatureText
                    }

                    // The extra is in millivolts. For example, 4215 times 0.001 gives 4.215, which
                    // formats to "4.2" and parses back to 4.2.
                    val volt = (batteryIntent.getIntExtra(
                        BatteryManager.EXTRA_VOLTAGE,
                        0
                    ) * 0.001).toFloat()

                    // Fixed symbols so the formatted value can always be parsed back
                    val df = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))

                    val voltage = java.lang.Double.parseDouble(df.format(volt).toString())
                    // A missing extra gives 0, so the voltage view keeps its previous text.
                    if (voltage > 0) {
                        val voltageText = voltage.toString() + getString(R.string.space) + getString(R.string.volt)

                        tvVoltage.text = voltageText
                    }


                    // -1 remains only when the fallback extras are missing or the scale is not
                    // positive, and it is then displayed as "-1".
                    var level = -1
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        var batteryManager =
                            getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                        // The capacity property already gives a percentage, so no scaling is done
                        // on this branch.
                        level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    } else {
                        val rawlevel = batteryIntent.getIntExtra("level", -1)
                        val scale = batteryIntent.getIntExtra("scale", -1)

                        // Checking the scale prevents division by zero. With integer math, raw 45
                        // over scale 50 gives 90, and 2 over 3 truncates to 66.
                        if (rawlevel >= 0 && scale > 0) {
                            level = rawlevel * 100 / scale
                        }
                    }

                    val levelText = level.toString() + getString(R.string.space) + getString(R.string.percent)
                    tvLevel.text = levelText


                    // The default -2 matches none of the plugged constants, so a missing extra,
                    // like the value 0 for unplugged, falls to the else branch.
                    val plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -2)
                    when (plugged) {
                        BatteryManager.BATTERY_PLUGGED_AC ->
                            tvPowerSource.text = getString(R.string.status_charge_via_plugged)
                        BatteryManager.BATTERY_PLUGGED_USB ->
                            tvPowerSource.text = getString(R.string.status_charging_via_usb)
                        BatteryManager.BATTERY_PLUGGED_WIRELESS ->
                            tvPowerSource.text = getString(R.string.status_charge_on_wireless)
                        else ->
                            tvPowerSource.text = getString(R.string.charger_not_plugged)
                    }


                    // A missing present extra reads as true, so health, capacity and technology
                    // are still filled in.
                    if (present) {
                        // A missing health extra is displayed as good.
                        val health = batteryIntent.getIntExtra(
                            BatteryManager.EXTRA_HEALTH,
                            BatteryManager.BATTERY_HEALTH_GOOD
                        )

                        val healthString: String?
                        when (health) {
                            BatteryManager.BATTERY_HEALTH_COLD ->
                                healthString = getString(R.string.health_cold)
                            BatteryManager.BATTERY_HEALTH_DEAD ->
                                healthString = getString(R.string.health_dead)
                            BatteryManager.BATTERY_HEALTH_GOOD ->
                                healthString = getString(R.string.health_good)
                            BatteryManager.BATTERY_HEALTH_OVERHEAT ->
                                healthString = getString(R.string.health_overheat)
                            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE ->
                                healthString = getString(R.string.health_over_voltage)
                            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE ->
                                healthString = getString(R.string.health_unspecified_failure)
                            else ->
                                healthString = getString(R.string.health_unknown)
                        }

                        tvHealth.text = healthString

                        // getBatteryCapacity returns 0 whenever reflection fails, so "0" can be
                        // displayed.
                        val capacity = getBatteryCapacity().toString() + getString(R.string.space) + getString(
                            R.string.micro_ampere
                        )
                        tvCapacity.text = capacity

                        val technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)
                        tvTechnology.text = technology
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }

    /*
     * reflection to get battery capacity
     */
    fun getBatteryCapacity(): Int {
        // Builds the internal PowerProfile with this activity as its Context, then reads
        // getAveragePower for the "battery.capacity" key. The Double result is truncated to Int.
        var powerProfile: Any? = null
        var batteryCapacity = 0

        val POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile"

        try {
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                .getConstructor(Context::class.java)
                .newInstance(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If construction failed, powerProfile is null, so invoking the instance method throws.
        // That exception is caught here, and batteryCapacity stays 0.
        try {
            batteryCapacity = (Class.forName(POWER_PROFILE_CLASS)
                .getMethod("getAveragePower", java.lang.String::class.java)
                .invoke(powerProfile, "battery.capacity") as Double)
                .toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return batteryCapacity
    }
}
