/*
 * Shows one power mode as a grid of icons, tinting the enabled settings with colorPrimary and
 * clearing the tint on the rest. It inflates the shared two-x layout, and once the view exists
 * onViewCreated runs applyModeIcons, which passes each synthetic image view to tintIcon,
 * setModeIcon or setTimeoutIcon. A companion object hands out one cached instance whose arguments
 * carry the class's simple name under StaticData.tagKey.
 */
package com.lorsaria.maxbatteryoptimizer.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View

import com.lorsaria.maxbatteryoptimizer.R
import com.lorsaria.maxbatteryoptimizer.utils.StaticData

import kotlinx.android.synthetic.main.fragment_two_xmode.*

class FiveXModeFragment : BaseFragment() {
    fun layoutRes(): Int {
        return R.layout.fragment_two_xmode
    }

    override fun getLayoutId(): Int? {
        return layoutRes()
    }

    override fun onViewCreated(view: View?, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // This runs after super so the synthetic views resolve against the created view; before
        // that they are null and the helpers' !! calls throw.
        applyModeIcons()
    }

    // Here only brightness and airplane are tinted; the silent mode icon is left untinted and the
    // 15s timeout is tinted.
    private fun applyModeIcons() {
        tintIcon(ivWifi, false)
        tintIcon(ivBluetooth, false)
        tintIcon(ivBrightness, true)
        tintIcon(ivRotate, false)
        setModeIcon(R.drawable.ic_silent_mode)
        setTimeoutIcon(R.drawable.ic_15s)
        tintIcon(ivGps, false)
        tintIcon(ivData, false)
        tintIcon(ivAirplane, true)
    }

    // True tints the view's own copy of the drawable (mutate, so pages sharing the resource keep
    // their colors) with colorPrimary, and false clears its tint with a null list. This throws if
    // the view or drawable is null, or if no activity is attached.
    private fun tintIcon(view: AppCompatImageView?, toPrimary: Boolean) {
        if (toPrimary)
            DrawableCompat.setTint(view?.drawable!!.mutate(), ContextCompat.getColor(activity?.baseContext!!, R.color.colorPrimary))
        else
            DrawableCompat.setTintList(view?.drawable!!.mutate(), null)
    }

    private fun setTimeoutIcon(iconRes: Int) {
        ivTimeout?.setImageResource(iconRes)
        DrawableCompat.setTint(ivTimeout?.drawable!!.mutate(), ContextCompat.getColor(activity?.baseContext!!, R.color.colorPrimary))
    }

    // The image is swapped first so the tint lands on the new drawable; only the silent icon has
    // its tint cleared, and any other icon gets colorPrimary.
    private fun setModeIcon(iconRes: Int) {
        ivMode?.setImageResource(iconRes)
        if (iconRes == R.drawable.ic_silent_mode)
            DrawableCompat.setTintList(ivMode?.drawable!!.mutate(), null)
        else
            DrawableCompat.setTint(ivMode?.drawable!!.mutate(), ContextCompat.getColor(activity?.baseContext!!, R.color.colorPrimary))
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        private var instance: FiveXModeFragment? = null
        private val tag: String = FiveXModeFragment::class.java.simpleName

        /**
         * The instance and its argument bundle are built only on the first call; later calls
         * return that same object, so its arguments are set once.
         */
        fun getFragment(): Fragment {
            if (instance == null) {
                instance = FiveXModeFragment()
                val args = Bundle()
                args.putString(StaticData.tagKey, tag)
                instance?.arguments = args
            }
            return instance as FiveXModeFragment

        }
    }
}
