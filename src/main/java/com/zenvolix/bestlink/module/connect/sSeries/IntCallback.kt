/*
 * Writes a labelled Int result or failure to the debug log; the value is not passed on anywhere.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.jstudio.jkit.LogKit
import com.talbeto.sdk.Callback

internal class IntCallback(private val tag: String) : Callback<Int> {

    override fun onSuccess(p0: Int?) {
        LogKit.d("intCallback", "$tag : $p0")
    }

    override fun onFailure(p0: Throwable?) {
        LogKit.d("intCallback", "$tag : $p0")
    }

}
