/*
 * Shows an avatar image that either loads a remote picture or, when there is none, shows a
 * gradient background with up to two characters of a name drawn over it. The auto overloads choose
 * a name from a User or Relative in a fixed order and pass it to setText, which picks the
 * background and stores textToDraw. onDraw paints textToDraw centred over the image; an empty
 * textToDraw means no overlay, which is why each image-loading path clears it.
 */
package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.Relative
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.image.ImageKit
import com.google.android.material.imageview.ShapeableImageView

class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * The first character's code picks an entry modulo the list size, so names starting with
         * the same character always get the same background.
         */
        val backgrounds = arrayListOf(
            R.drawable.gradient_avatar_bg_a,
            R.drawable.gradient_avatar_bg_b,
            R.drawable.gradient_avatar_bg_d,
            R.drawable.gradient_avatar_bg_e,
            R.drawable.gradient_avatar_bg_c,
            R.drawable.gradient_avatar_bg_f
        )

        /**
         * Shared by every AvatarView; onDraw sets textSize before each use, so each view's own
         * width decides the size at draw time.
         */
        val textPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.FILL
            strokeWidth = 3f
            isFilterBitmap = true
            textAlign = Paint.Align.CENTER
        }
    }

    private var textToDraw = ""
    private var textBounds: Rect? = null

    fun setText(text: String) {
        if (text.isEmpty()) {
            setImageResource(R.mipmap.img_default_avatar)
        } else {
            val char = text.first()
            // Example: "Anna" starts with 'A', code 65, and 65 % 6 = 5, so the sixth drawable in
            // the list is used.
            val resId = backgrounds[char.code % backgrounds.size]
            setImageResource(resId)
            // Names longer than two characters are cut to their first two.
            textToDraw = if (text.length > 2) text.substring(0, 2) else text
            // postInvalidate schedules onDraw so the new text is painted over the new background.
            postInvalidate()
        }
    }

    /**
     * Loads the user's avatar, or draws a name on a background picture when there is none
     * Name order: nickname、userName、relation
     */
    fun auto(user: User?) {
        if (user == null) return

        if (user.avatar.isNullOrEmpty()) {
            var str = ""
            if (!user.nickName.isNullOrEmpty()) {
                str = user.nickName!!
            }
            if (str.isEmpty() && !user.userName.isNullOrEmpty()) {
                str = user.userName!!
            }
            if (str.isEmpty() && !user.relation.isNullOrEmpty()) {
                str = user.relation!!
            }

            // With every name field empty, the default avatar is shown and the overlay is cleared.
            if (str.isEmpty()) {
                textToDraw = ""
                setImageResource(R.mipmap.img_default_avatar)
            } else {
                setText(str)
            }

        } else {
            // Remote image path; textToDraw is cleared so onDraw draws no name over the loaded
            // picture.
            ImageKit.loadOssUrl(ImageKit.with(context), user.avatar)
                .override(measuredWidth)
                .avatar()
                .centerCrop()
                .into(this)
            textToDraw = ""
        }
    }

    /**
     * Loads the relative's avatar, or draws a name on a background picture when there is none
     * Name order: nickname、relation
     */
    fun auto(relative: Relative?) {
        if (relative == null) return

        if (relative.avatar.isNullOrEmpty()) {
            var str = ""
            if (!relative.nickName.isNullOrEmpty()) {
                str = relative.nickName!!
            }
            if (str.isEmpty() && !relative.relation.isNullOrEmpty()) {
                str = relative.relation!!
            }

            if (str.isEmpty()) {
                textToDraw = ""
                setImageResource(R.mipmap.img_default_avatar)
            } else {
                setText(str)
            }

        } else {
            ImageKit.loadOssUrl(ImageKit.with(context), relative.avatar)
                .override(measuredWidth)
                .avatar()
                .centerCrop()
                .into(this)
            textToDraw = ""
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (textToDraw.isEmpty()) return

        val paint = textPaint
        // Font size scales with the view: a 90 px wide avatar uses 30 px text.
        paint.textSize = width.toFloat() / 3

        if (textBounds == null) textBounds = Rect()
        // Measuring the actual glyphs gives the height used to shift the baseline below the
        // centre.
        paint.getTextBounds(textToDraw, 0, textToDraw.length, textBounds)

        // x is the centre because textAlign is CENTER; y adds half the glyph height to height / 2
        // so the glyphs sit roughly in the vertical middle.
        canvas.drawText(
            textToDraw,
            (width / 2).toFloat(),
            (height / 2 + textBounds!!.height() / 2).toFloat(),
            paint
        )
    }
}
