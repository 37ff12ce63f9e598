package com.zenvolix.bestlink.image

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment
import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.BaseRequestOptions
import com.zenvolix.bestlink.R

/** Image loading through Glide's generated API (GlideApp). */
object ImageKit {

    fun with(context: Context): GlideRequests = GlideApp.with(context)

    fun with(fragment: Fragment): GlideRequests = GlideApp.with(fragment)

    /** Loads a picture kept in object storage, addressed by the URL the server hands out. */
    fun loadOssUrl(requests: GlideRequests, url: String?): GlideRequest<Drawable> = requests.load(url)

    @JvmName("loadOssUrlOf")
    fun GlideRequests.loadOssUrl(url: String?): GlideRequest<Drawable> = loadOssUrl(this, url)
}

/** Makes Glide's annotation processor generate GlideApp, GlideRequests and GlideRequest in this package. */
@GlideModule
class AppImageModule : AppGlideModule()

/** The request options the screens add: placeHolder() for pictures, avatar() for portraits. */
@GlideExtension
object ImageOptions {
    @GlideOption
    @JvmStatic
    fun placeHolder(options: BaseRequestOptions<*>): BaseRequestOptions<*> =
        options.placeholder(R.color.placeholder_core2).error(R.color.placeholder_core2)

    @GlideOption
    @JvmStatic
    fun avatar(options: BaseRequestOptions<*>): BaseRequestOptions<*> =
        options.placeholder(R.drawable.shape_placeholder_oval).error(R.drawable.shape_placeholder_oval)
}
