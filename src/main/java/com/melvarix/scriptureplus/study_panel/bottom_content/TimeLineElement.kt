/*
 * Styles a historical-card row as a time entry when it is constructed. It uses the disabled-named
 * backgrounds and calendar icon, the localized time label and the item's time as the text.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.TimeLine
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

class TimeLineElement(
    val holder: BottomContentRecyclerView.ViewHolder,
    val item: TimeLine
) {
    init {
        // Every resource here except the label is resolved by name through
        // AppRun.resolveResourceCustom. An exception or memory error skips the remaining steps
        // with no message, so later views in a reused row keep their earlier content.
        try {
            holder.txtContentHistoryCardTitle?.background   = Application.instance.getDrawable(
                AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersTitleDisabled")
            )
            holder.lyCardContentHistorical?.background      = Application.instance.getDrawable(
                AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersBackgroundDisabled")
            )
            holder.imageContentHistoryThumbnail?.setImageResource(AppRun.resolveResourceCustom("CalendarDisabled"))
            holder.txtContentHistoryCardTitle?.text         = Application.instance.resources.getString(R.string.time)
            holder.txtContentHistoryName?.text              = item.time
            holder.txtContentHistoryName?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
        } catch (exc: Exception) {
        } catch (exc: OutOfMemoryError) {
        }
    }
}
