/*
 * A no-op (Section) -> Unit callback: invoking it with any Section does nothing.
 */
package com.melvarix.scriptureplus

import com.melvarix.scriptureplus.models.reading_plan.Section

internal object ReadingPlansDetailsChronoActivityShowSectionDay3 : (Section) -> Unit {
    override fun invoke(section: Section) {
        // Do nothing
    }

}
