/*
 * Writes a payload-free result or failure, prefixed with the caller's tag, to the fixed
 * voidCallback log tag.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.jstudio.jkit.LogKit
import com.talbeto.sdk.Callback

internal class VoidCallback(private val tag: String) : Callback<Void> {

    override fun onSuccess(p0: Void?) {
        LogKit.d("voidCallback", "$tag : $p0")
    }

    override fun onFailure(p0: Throwable?) {
        LogKit.d("voidCallback", "$tag : $p0")
    }

}
