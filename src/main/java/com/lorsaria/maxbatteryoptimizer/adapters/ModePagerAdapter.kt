/*
 * Supplies a view pager with four fixed mode pages, positions 0 to 3, each page being the cached
 * single instance its fragment class hands out.
 */
package com.lorsaria.maxbatteryoptimizer.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.lorsaria.maxbatteryoptimizer.fragments.CustomModeFragment
import com.lorsaria.maxbatteryoptimizer.fragments.FiveXModeFragment
import com.lorsaria.maxbatteryoptimizer.fragments.ThreeXModeFragment
import com.lorsaria.maxbatteryoptimizer.fragments.TwoXModeFragment

class ModePagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val pageCount = 4

    override fun getCount(): Int {
        return pageCount
    }

    override fun getItem(position: Int): Fragment {
        // Any position outside 0..3 falls back to the first page's fragment; since each
        // getFragment caches, repeated calls for one position return the same object.
        return when (position) {
            0 -> TwoXModeFragment.getFragment()
            1 -> ThreeXModeFragment.getFragment()
            2 -> FiveXModeFragment.getFragment()
            3 -> CustomModeFragment.getFragment()
            else -> return TwoXModeFragment.getFragment()
        }
    }
}
