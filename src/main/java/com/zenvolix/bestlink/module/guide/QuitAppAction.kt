/*
 * A single shared no-argument callback that calls quit() on the AppKit instance.
 */
package com.zenvolix.bestlink.module.guide

import com.jstudio.jkit.AppKit

internal object QuitAppAction : Function0<Unit> {
    override fun invoke() {
        AppKit.obtain().quit()
    }
}
