/*
 * Binds a Location note into the historical-card views of a bottom-content row when constructed.
 * It uses the "Disabled" variants of the title background, card background and place icon, all
 * looked up by name through AppRun.resolveResourceCustom.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.Location

class LocationElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Location) {

    init {
        // Null views are skipped, and any Exception or OutOfMemoryError ends binding silently,
        // leaving later views as the holder last had them.
        try {
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersTitleDisabled"))
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersBackgroundDisabled"))
            holder.imageContentHistoryThumbnail?.setImageResource(AppRun.resolveResourceCustom("PlaceDisabled"))
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.location)
            holder.txtContentHistoryName?.text = item.name
            holder.txtContentHistoryName?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
        } catch (e: Exception) {

        } catch (e: OutOfMemoryError) {

        }
    }
}
