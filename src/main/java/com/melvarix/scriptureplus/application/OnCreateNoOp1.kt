/*
 * Singleton function value that ignores every call, serving as an empty hook.
 */
package com.melvarix.scriptureplus.application

internal object OnCreateNoOp1 : () -> Unit {
  override operator fun invoke() {
    // Do Nothing
  }
}
