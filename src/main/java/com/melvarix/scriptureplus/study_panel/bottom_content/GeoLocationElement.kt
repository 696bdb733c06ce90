/*
 * Binds a GeoLocation note into the history-style card of a bottom-content ViewHolder, the same
 * way as the audience card apart from a place icon and the localized location heading. The card
 * background and name colour are resolved by name through AppRun.resolveResourceCustom.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class GeoLocationElement(val holder: BottomContentRecyclerView.ViewHolder, val item: GeoLocation)
{
    init
    {
        // An Exception or OutOfMemoryError from any step ends binding there without reaching the
        // caller, and null view fields are skipped.
        try
        {
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCorners"))
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(R.drawable.btn_bottom_view_historical_round_corners_title)
            holder.imageContentHistoryThumbnail?.setImageResource(R.drawable.ic_place_primary_light_32dp)
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.location)
            holder.txtContentHistoryName?.text = item.name
            holder.txtContentHistoryName?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
        }
        catch (ex: Exception)
        {
        }
        catch (ex: OutOfMemoryError)
        {
        }
    }
}
