/*
 * Another no-op Function0<Unit>; invoking it has no effect at all.
 */
package com.melvarix.scriptureplus.adapter

object EmptyAction2 : Function0<Unit> {

    override fun invoke() {
    }
}
