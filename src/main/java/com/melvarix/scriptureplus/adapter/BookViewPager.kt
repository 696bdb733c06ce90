/*
 * Builds each ViewPager page from a list of fragments kept in memory. Fragments are added with
 * addFragment and handed out by position in getItem and getCount. When state is saved, the
 * per-page fragment states are dropped. Returning POSITION_NONE makes the pager rebuild every page
 * whenever notifyDataSetChanged is called.
 */
package com.melvarix.scriptureplus.adapter

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class BookViewPager(fragmentManager: FragmentManager): FragmentStatePagerAdapter(fragmentManager) {
    private var fm = fragmentManager
    var fragmentList: ArrayList<Fragment>? = ArrayList()

    /**
     * The property already compiles to a JVM getter named getFragmentList, so this function is
     * renamed to keep the two signatures from clashing.
     */
    @JvmName("fragmentListValue")
    fun getFragmentList(): ArrayList<Fragment>? = fragmentList

    override fun saveState(): Parcelable? {
        val bundle= super.saveState() as Bundle?
        if (bundle!=null){
            // Replaces the "states" entry written by the base class with null, so saved per-page
            // fragment states do not travel in the bundle.
            bundle.putParcelableArray("states",null)
        }
        return bundle
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        try {
            // Any exception thrown while the base class restores state is caught, and the adapter
            // carries on without the restored state.
            super.restoreState(state, loader)
        }catch (e: Exception){}
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList!![position]
    }

    override fun getCount(): Int {
        return fragmentList!!.size
    }

    fun addFragment(fragment: Fragment){
        fragmentList?.add(fragment)
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

}
