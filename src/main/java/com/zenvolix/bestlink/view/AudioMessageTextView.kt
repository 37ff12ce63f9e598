/*
 * Shows an audio message's length as text with a trailing ″ mark and widens itself in proportion
 * to that length. setText parses the number, onMeasure records the width the parent offers, and
 * onDraw combines them with the maximum duration read from XML attributes.
 */
package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.zenvolix.bestlink.R

class AudioMessageTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var maxTextWidth = 0
    private var calWidth = 0
    private var isSender = true
    private var time = 0
    private var maxDuration = 0

    init {
        val obtainStyledAttributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.AudioMessageTextView
        )
        isSender = obtainStyledAttributes.getBoolean(0, true)
        // Attribute index 1 defaults to 20 when unset and is the divisor in onDraw.
        maxDuration = obtainStyledAttributes.getInt(1, 20)
        obtainStyledAttributes.recycle()
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // The suffix is added for display only; time is parsed from the caller's raw text, so that
        // text must be a whole number.
        super.setText("$text ″", type)
        if (text.isNullOrEmpty()) return
        time = text.toString().toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        maxTextWidth = MeasureSpec.getSize(widthMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Integer arithmetic: with 600 px offered, time 10 and maxDuration 20, calWidth is 300;
        // setWidth runs only when this exceeds the current width, so the view grows but never
        // shrinks here.
        calWidth = maxTextWidth * time / maxDuration
        if (calWidth > width) {
            setWidth(calWidth)
        }
    }
}
