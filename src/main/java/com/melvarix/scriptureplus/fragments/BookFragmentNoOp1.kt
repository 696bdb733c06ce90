package com.melvarix.scriptureplus.fragments

// No-op callback used by getElements.
internal object BookFragmentNoOp1 : () -> Unit {
    /**
     * The body stays empty, and as an object one shared instance serves every use.
     */
    override fun invoke() {

    }
}
