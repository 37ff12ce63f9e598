/*
 * Displays one image from a URL full screen in a zoomable PhotoView on a black background.
 * showPhoto puts the URL in the intent under the key arg1, and the activity reads it lazily.
 * initialize styles the back button, shows a progress bar and loads the image through ImageKit
 * with a listener that hides the bar whether loading succeeds or fails. bindEvent makes the back
 * button and taps on the photo leave the screen.
 */
package com.zenvolix.bestlink.basic

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.transparentStatusBar
import com.github.chrisbanes.photoview.PhotoView
import com.jstudio.jkit.UIKit

class PhotoViewerActivity : CommonActivity() {

    companion object{
        fun showPhoto(context: Context, ossUrl : String){
            val intent = Intent(context, PhotoViewerActivity::class.java).apply {
                putExtra("arg1", ossUrl)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Falls back to an empty string when the extra is missing, so load always receives a non-null
     * value.
     */
    private val ossUrl : String by lazy { intent.getStringExtra("arg1") ?: "" }

    override fun setViewLayout(): Int = R.layout.activity_show_photo

    override fun initialize() {
        window.setBackgroundDrawableResource(R.color.black)
        transparentStatusBar(false)

        findViewById<ImageView>(R.id.appBarLeftButton).apply {
            setColorFilter(forColor(R.color.white))
            setBackgroundResource(R.drawable.shape_alpha_black_circle)
            setColorFilter(forColor(R.color.white))
        }

        val loadingProgressBar = findViewById<ProgressBar>(R.id.loadingProgressBar)
        // Shown before the request starts; the request listener below hides it again.
        UIKit.visible(loadingProgressBar)

        ImageKit.with(this)
            .asBitmap()
            .addListener(object : RequestListener<Bitmap>{
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    UIKit.invisible(findViewById<ProgressBar>(R.id.loadingProgressBar))
                    // Returning false lets Glide carry on with its normal failure handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    UIKit.invisible(findViewById<ProgressBar>(R.id.loadingProgressBar))
                    // Returning false lets Glide set the bitmap on the PhotoView as usual.
                    return false
                }
            })
            .load(ossUrl)
            .into(findViewById<PhotoView>(R.id.completionPhoto))
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        // Taps on the view area and on the photo itself both go back, just like the back button.
        findViewById<PhotoView>(R.id.completionPhoto).setOnViewTapListener { _, _, _ -> onBackPressedSupport() }
        findViewById<PhotoView>(R.id.completionPhoto).setOnPhotoTapListener { _, _, _ -> onBackPressedSupport() }
    }
}
