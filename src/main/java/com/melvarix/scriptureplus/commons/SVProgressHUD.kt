/*
 * Only namespaces a four-value mask type enum and holds no behaviour.
 */
package com.melvarix.scriptureplus.commons

object SVProgressHUD {
    enum class SVProgressHUDMaskType {
        None,
        Clear,
        Black,
        Gradient
    }
}
