/*
 * Binds a timeline note into the historical-card views during construction, using the same views
 * as the speaker binding. Here the card background, title-strip background and icon are all
 * resolved by name through AppRun.resolveResourceCustom. The title shows the localized time string
 * and the name field shows the item's time text.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.TimeLine

class TimeLineElement(val holder: BottomContentRecyclerView.ViewHolder, val item: TimeLine) {
    init {
        // An exception or OutOfMemoryError at any step is caught and ignored, so the steps after
        // it are skipped.
        try{
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(
                AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersTitleDisabled"))

            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(
                AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersBackgroundDisabled"))

            holder.imageContentHistoryThumbnail?.setImageResource(AppRun.resolveResourceCustom("CalendarDisabled"))
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.time)
            holder.txtContentHistoryName?.text = item.time
            holder.txtContentHistoryName?.setTextColor(
                    AppRun.resolveResourceCustom("ColorTextFont"))
        }
        catch (e: Exception)
        {
            //No Implementation.
        }
        catch (e: OutOfMemoryError)
        {
            //No Implementation.
        }
    }
}
