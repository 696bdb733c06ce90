/*
 * Runs the click callback of the CustomClickableSpan held in the shared reference, then has that
 * same span draw its verse marker.
 */
package com.melvarix.scriptureplus.adapter

import com.melvarix.scriptureplus.commons.CustomClickableSpan
import kotlin.jvm.internal.Ref

class AutoSelectedVerseCallback(private val currentCustomClickSpan: Ref.ObjectRef<*>) : Function0<Unit> {

    override fun invoke() {
        (currentCustomClickSpan.element as CustomClickableSpan).onClickCallBack.invoke()
        (currentCustomClickSpan.element as CustomClickableSpan).drawVerseMarker()
    }
}
