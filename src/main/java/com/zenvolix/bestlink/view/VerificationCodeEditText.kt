/*
 * A numeric input that draws its own boxes: figures cells laid across the width, each with an
 * underline, and one character of the text centred in each. Attributes read in init set the sizes
 * and colours, and the VerificationAction setters change them later and redraw. A TextWatcher
 * forwards every edit to the listener and calls onInputCompleted whenever the length reaches
 * figures. onSelectionChanged pins the caret to the end, so typing and deleting always work from
 * the last box.
 */
package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R

/**
 * A code input drawn as [figures] boxes, one character each, with an underline that is highlighted
 * under the box being typed. The listener hears every change and, once all boxes are filled,
 * onInputCompleted. Layouts may set app:figures (default 6), app:verCodeMargin,
 * app:bottomLineHeight, app:bottomSelectedColor, app:bottomNormalColor and
 * app:selectedBackgroundColor.
 */
class VerificationCodeEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs), VerificationAction {

    private val density = resources.displayMetrics.density
    private var figures = 6
    private var verCodeMargin = (8 * density).toInt()
    private var bottomLineHeight = (2 * density).toInt()
    private var bottomSelectedColor = ContextCompat.getColor(context, R.color.theme)
    private var bottomNormalColor = ContextCompat.getColor(context, R.color.gray)
    private var selectedBackground = Color.TRANSPARENT
    private var listener: VerificationAction.OnVerificationCodeChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Each attribute that is absent keeps the default from its field above. The typed array is
        // recycled once it has been read.
        context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeEditText).apply {
            figures = getInt(R.styleable.VerificationCodeEditText_figures, figures)
            verCodeMargin = getDimensionPixelSize(R.styleable.VerificationCodeEditText_verCodeMargin, verCodeMargin)
            bottomLineHeight = getDimensionPixelSize(R.styleable.VerificationCodeEditText_bottomLineHeight, bottomLineHeight)
            bottomSelectedColor = getColor(R.styleable.VerificationCodeEditText_bottomSelectedColor, bottomSelectedColor)
            bottomNormalColor = getColor(R.styleable.VerificationCodeEditText_bottomNormalColor, bottomNormalColor)
            selectedBackground = getColor(R.styleable.VerificationCodeEditText_selectedBackgroundColor, selectedBackground)
            recycle()
        }
        // Removes the usual EditText background and caret, because onDraw paints the boxes and
        // their highlight itself.
        background = null
        isCursorVisible = false
        isLongClickable = false
        inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter caps input at figures characters, so onDraw never needs more boxes
        // than figures.
        filters = arrayOf(InputFilter.LengthFilter(figures))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener?.onVerCodeChanged(s, start, before, count)
            }

            override fun afterTextChanged(s: Editable?) {
                invalidate()
                // This fires each time the length reaches figures, so deleting one character and
                // typing again fires it again.
                if (s != null && s.length == figures) listener?.onInputCompleted(s)
            }
        })
    }

    override fun setBottomSelectedColor(bottomSelectedColor: Int) {
        this.bottomSelectedColor = bottomSelectedColor
        invalidate()
    }

    override fun setBottomNormalColor(bottomNormalColor: Int) {
        this.bottomNormalColor = bottomNormalColor
        invalidate()
    }

    override fun setSelectedBackgroundColor(selectedBackground: Int) {
        this.selectedBackground = selectedBackground
        invalidate()
    }

    override fun setFigures(figures: Int) {
        this.figures = figures
        // The filter is replaced so that the input cap matches the new box count.
        filters = arrayOf(InputFilter.LengthFilter(figures))
        invalidate()
    }

    override fun setBottomLineHeight(bottomLineHeight: Int) {
        this.bottomLineHeight = bottomLineHeight
        invalidate()
    }

    override fun setVerCodeMargin(margin: Int) {
        verCodeMargin = margin
        invalidate()
    }

    override fun setOnVerificationCodeChangedListener(listener: VerificationAction.OnVerificationCodeChangedListener) {
        this.listener = listener
    }

    /** The caret always stays after the last character. */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        val length = text?.length ?: 0
        // Any selection other than the end is forced back to the end. setSelection triggers this
        // method again with the end position, which then reaches super.
        if (selStart != length || selEnd != length) setSelection(length) else super.onSelectionChanged(selStart, selEnd)
    }

    /**
     * super.onDraw is never called, so EditText's own text is not painted; the characters appear
     * only in the boxes.
     */
    override fun onDraw(canvas: Canvas) {
        val code = text?.toString().orEmpty()
        // Example: with a width of 600, no padding, 6 figures and a margin of 16, each box is (600
        // - 5 * 16) / 6 ≈ 86.7 px.
        val boxWidth = (width - paddingLeft - paddingRight - verCodeMargin * (figures - 1)).toFloat() / figures
        val bottom = (height - paddingBottom).toFloat()
        paint.textSize = textSize
        paint.textAlign = Paint.Align.CENTER
        for (i in 0 until figures) {
            val left = paddingLeft + i * (boxWidth + verCodeMargin)
            // The highlighted box is the next empty one. For "123" with 6 figures that is index 3,
            // and once all boxes are filled it is the last box.
            val selected = i == code.length || (i == figures - 1 && code.length == figures)
            if (selected && isFocused) {
                paint.color = selectedBackground
                canvas.drawRect(left, paddingTop.toFloat(), left + boxWidth, bottom, paint)
            }
            paint.color = if (selected && isFocused) bottomSelectedColor else bottomNormalColor
            canvas.drawRect(left, bottom - bottomLineHeight, left + boxWidth, bottom, paint)
            if (i < code.length) {
                paint.color = currentTextColor
                // Centres the glyphs vertically between the top padding and the bottom edge, using
                // the font's ascent and descent.
                val baseline = (paddingTop + bottom) / 2 - (paint.descent() + paint.ascent()) / 2
                canvas.drawText(code, i, i + 1, left + boxWidth / 2, baseline, paint)
            }
        }
    }

}
