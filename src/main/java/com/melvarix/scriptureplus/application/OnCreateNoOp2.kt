/*
 * Empty callback object; calling it has no effect and returns Unit.
 */
package com.melvarix.scriptureplus.application

internal object OnCreateNoOp2 : () -> Unit {
  override operator fun invoke() {
    // Do Nothing
  }
}
