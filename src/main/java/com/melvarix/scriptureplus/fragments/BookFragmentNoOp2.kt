package com.melvarix.scriptureplus.fragments

// No-op callback used by getElements.
internal object BookFragmentNoOp2 : () -> Unit {
    /**
     * The body stays empty, and as an object one shared instance serves every use.
     */
    override fun invoke() {

    }
}
