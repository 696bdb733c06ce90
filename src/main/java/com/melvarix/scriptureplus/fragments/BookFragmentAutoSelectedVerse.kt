/*
 * Callback that runs the referenced span's click callback and then draws its verse marker, reading
 * the span only when invoked.
 */
package com.melvarix.scriptureplus.fragments

import com.melvarix.scriptureplus.commons.CustomClickableSpan

import kotlin.jvm.internal.Ref

internal class BookFragmentAutoSelectedVerse(private val currentCustomClickSpan: Ref.ObjectRef<CustomClickableSpan>) : () -> Unit {
    override fun invoke() {
        currentCustomClickSpan.element.onClickCallBack.invoke()
        currentCustomClickSpan.element.drawVerseMarker()
    }
}
