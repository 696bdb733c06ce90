/*
 * Another empty callback: invoking this singleton performs no work at all.
 */
package com.melvarix.scriptureplus.application

internal object CheckInitializationNoOp3 : () -> Unit {
    override fun invoke() {
        // No operation
    }
}
