/*
 * Binds an Audience note into the shared historical-card views of a bottom-content row, with all
 * the work done in the constructor, so creating the object is the whole binding step.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.Audience

class AudienceElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Audience) {

    init {
        // Null views are skipped, and any Exception or OutOfMemoryError is caught and dropped, so
        // a failure partway leaves earlier views updated and later ones as the holder last had
        // them.
        try {
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCorners"))
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(R.drawable.btn_bottom_view_historical_round_corners_title)
            holder.imageContentHistoryThumbnail?.setImageResource(R.drawable.ic_person_stalker_primary_32dp)
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.audience)
            holder.txtContentHistoryName?.text = item.name
            holder.txtContentHistoryName?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))

        } catch (e: Exception) {

        } catch (e: OutOfMemoryError) {

        }
    }
}
