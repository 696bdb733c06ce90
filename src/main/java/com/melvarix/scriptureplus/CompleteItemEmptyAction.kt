/*
 * A shared callback for item completion that does nothing when invoked.
 */
package com.melvarix.scriptureplus

object CompleteItemEmptyAction : () -> Unit {
    override fun invoke() {}
}
