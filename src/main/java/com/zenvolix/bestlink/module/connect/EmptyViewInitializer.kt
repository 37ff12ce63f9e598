/*
 * Supplies a view callback that sets the empty-list image to the no-device picture.
 */
package com.zenvolix.bestlink.module.connect

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.zenvolix.bestlink.R

val EmptyViewInitializer: (Context, View) -> Unit = { _, view ->
    view.findViewById<ImageView>(R.id.emptyImage).setImageResource(R.mipmap.img_no_device)
}
