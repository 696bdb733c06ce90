/*
 * Styles a historical-card row as a speaker entry when it is constructed. It sets the card and
 * title backgrounds, a person icon, the localized speaker label and the speaker's name with a text
 * colour resolved by name.
 */
package com.melvarix.scriptureplus.study_panel.bottom_content

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.Speaker
import com.melvarix.scriptureplus.study_panel.BottomContentRecyclerView

class SpeakerElement(
    val holder: BottomContentRecyclerView.ViewHolder,
    val item: Speaker
) {
    init {
        // The card background and text colour come from AppRun.resolveResourceCustom by name. Any
        // exception or memory error silently skips the remaining steps, so a reused row can keep
        // what it showed before.
        try {
            holder.lyCardContentHistorical?.background      = Application.instance.getDrawable(
                AppRun.resolveResourceCustom("BottomViewHistoricalRoundCorners")
            )
            holder.txtContentHistoryCardTitle?.background   = Application.instance.getDrawable(R.drawable.btn_bottom_view_historical_round_corners_title)
            holder.imageContentHistoryThumbnail?.setImageResource(R.drawable.ic_person_primary_32dp_v2)
            holder.txtContentHistoryCardTitle?.text         = Application.instance.resources.getString(R.string.speaker)
            holder.txtContentHistoryName?.text              = item.name
            holder.txtContentHistoryName?.setTextColor(AppRun.resolveResourceCustom("ColorTextFont"))
        } catch (exc: Exception) {
        } catch (exc: OutOfMemoryError) {
        }
    }
}
