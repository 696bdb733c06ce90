/*
 * Binds a GeoLocation note into the historical-card views of a bottom-content row when
 * constructed, using the place icon and the location title string.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.GeoLocation

class GeoLocationElement(val holder: BottomContentRecyclerView.ViewHolder, val item: GeoLocation) {

    init {
        // Null views are skipped, and any Exception or OutOfMemoryError is swallowed, leaving
        // views past the failing step unchanged. The card background and text colour are looked up
        // by name through AppRun.resolveResourceCustom, while the title background and icon are
        // fixed drawables.
        try {
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCorners"))
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(R.drawable.btn_bottom_view_historical_round_corners_title)
            holder.imageContentHistoryThumbnail?.setImageResource(R.drawable.ic_place_primary_32dp)
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.location)
            holder.txtContentHistoryName?.text = item.name
            holder.txtContentHistoryName?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))

        } catch (e: Exception) {

        } catch (e: OutOfMemoryError) {

        }
    }
}
