/*
 * Serves tab fragments to a ViewPager. Fragments are added with addTab, and the page count is the
 * fixed number given to the constructor. Saved per-page fragment states are dropped, as in the
 * book pager.
 */
package com.melvarix.scriptureplus.adapter

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabPager(fragmentManager: FragmentManager, private val mNumOfTabs: Int): FragmentStatePagerAdapter(fragmentManager) {

    private var fm = fragmentManager
    private var fragmentList: ArrayList<Fragment>? = ArrayList()

    override fun saveState(): Parcelable? {
        val bundle= super.saveState() as Bundle?
        if (bundle!=null){
            bundle.putParcelableArray("states",null)
        }
        return bundle
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        try {
            super.restoreState(state, loader)
        }catch (e: Exception){}
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList!![position]
    }

    override fun getCount(): Int {
        // The count comes from mNumOfTabs, not from the list. At least that many fragments must be
        // added before the pager asks for pages, or getItem indexes past the end of the list.
        return mNumOfTabs
    }

    fun addTab(fragment:Fragment){
        fragmentList?.add(fragment)
    }
}
