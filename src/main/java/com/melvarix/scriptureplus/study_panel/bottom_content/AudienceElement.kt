/*
 * Binds an Audience note into the history-style card of a bottom-content ViewHolder. It sets the
 * card and title backgrounds, a person icon, the localized audience heading, and the item's name,
 * coloured by a value resolved by name through AppRun.resolveResourceCustom.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.Audience
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

public class AudienceElement(val holder: BottomContentRecyclerView.ViewHolder, val item: Audience)
{
    init
    {
        // Any Exception or OutOfMemoryError stops binding at the failing step without reaching the
        // caller. Each view field is nullable, so a missing view is simply skipped.
        try
        {
            holder.lyCardContentHistorical?.background = Application.instance.getDrawable(AppRun.resolveResourceCustom("BottomViewHistoricalRoundCorners"))
            holder.txtContentHistoryCardTitle?.background = Application.instance.getDrawable(R.drawable.btn_bottom_view_historical_round_corners_title)
            holder.imageContentHistoryThumbnail?.setImageResource(R.drawable.ic_person_stalker_primary_32dp)
            holder.txtContentHistoryCardTitle?.text = Application.instance.resources.getString(R.string.audience)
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
