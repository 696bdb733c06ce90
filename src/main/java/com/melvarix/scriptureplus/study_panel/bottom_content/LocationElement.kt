/*
 * Binds a Location note into the history-style card of a bottom-content ViewHolder using disabled
 * styling. The title background, card background and place icon are all resolved by name through
 * AppRun.resolveResourceCustom from their Disabled variants. The heading is the localized location
 * string, and the name takes the shared text colour.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.Location
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class LocationElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Location)
{
    init
    {
        // Any Exception or OutOfMemoryError stops binding at that step without reaching the
        // caller.
        try
        {
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersTitleDisabled"))
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCornersBackgroundDisabled"))
            holder.imageContentHistoryThumbnail?.setImageResource(AppRun.resolveResourceCustom("PlaceDisabled"))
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
