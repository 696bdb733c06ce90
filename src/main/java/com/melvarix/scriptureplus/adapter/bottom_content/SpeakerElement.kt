/*
 * Binds a speaker note into the holder's historical-card views during construction. The card and
 * its title strip get backgrounds, the thumbnail gets a person icon, the title gets the localized
 * speaker string and the name field gets the speaker's name. The card background and the text
 * color come from names resolved by AppRun.resolveResourceCustom, whose integer results are used
 * as a drawable id and as a color.
 */
package com.melvarix.scriptureplus.adapter.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.BottomContentRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.Speaker

class SpeakerElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Speaker) {
    init {
        // An exception or OutOfMemoryError at any step is caught without being reported, and the
        // steps after it are skipped.
        try{
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(
                AppRun.resolveResourceCustom("BottomViewHistoricalRoundCorners"))

            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(
                R.drawable.btn_bottom_view_historical_round_corners_title)

            holder.imageContentHistoryThumbnail?.setImageResource(R.drawable.ic_person_primary_32dp_v2)
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.speaker)
            holder.txtContentHistoryName?.text = item.name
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
