/*
 * Pager adapter with exactly two pages, set so that only the page on screen is resumed, with
 * titles taken from string resources.
 */
package com.dalratix.idplus.scanner.license

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dalratix.idplus.sdk.release.R

/**
 * The licence scanner's two tabs, front (0) and back (1). The camera stays behind both; a page
 * only names the side being scanned.
 */
internal class TabsPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 2

    /**
     * Each call returns a new, empty Fragment, so the pages hold no views of their own.
     */
    override fun getItem(position: Int): Fragment = Fragment()

    /**
     * Position 0 gets the front title; every other position, 1 included, gets the back title.
     */
    override fun getPageTitle(position: Int): CharSequence =
        context.getString(if (position == 0) R.string.license_tab_front else R.string.license_tab_back)
}
