/*
 * A shared no-argument callback whose invoke does nothing at all.
 */
package com.melvarix.scriptureplus

object OptionsEmptyAction4 : () -> Unit {
    override fun invoke() {}
}
