/*
 * A calendar item click listener whose onItemClicked ignores the clicked item.
 */
package com.melvarix.scriptureplus

import com.melvarix.scriptureplus.adapter.reading_plan.CalendarRecyclerView
import com.melvarix.scriptureplus.models.basic.ListData

class NoOpItemClickListener : CalendarRecyclerView.OnItemClickListener {
    override fun onItemClicked(item: ListData) {
        // No-op
    }
}
