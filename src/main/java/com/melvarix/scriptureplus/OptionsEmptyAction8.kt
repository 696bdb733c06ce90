/*
 * A shared no-argument callback whose invoke does nothing at all.
 */
package com.melvarix.scriptureplus

object OptionsEmptyAction8 : () -> Unit {
    override fun invoke() {}
}
