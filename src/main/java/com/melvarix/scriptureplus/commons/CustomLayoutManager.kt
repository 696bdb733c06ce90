/*
 * A vertical LinearLayoutManager that asks RecyclerView to lay out 16000 pixels of items beyond
 * the visible area.
 */
package com.melvarix.scriptureplus.commons

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CustomLayoutManager(context: Context): LinearLayoutManager(context){
    override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
        return 16000
    }
}
