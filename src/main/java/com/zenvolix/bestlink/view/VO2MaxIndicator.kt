/*
 * Draws a VO2 max rating scale: a bar of five coloured blocks, a pointer above it, and the five
 * rating labels below. Callers pick a block by rating level or by reversed index, either directly
 * or animated. In rough mode (preciseFlag false) every block is coloured and a triangle marks the
 * chosen block. In precise mode the bar is filled with the chosen block's colour up to a
 * fractional x position and greyed beyond it, and a vertical line marks that position. The
 * animated setters drive that position through ObjectAnimator, which calls getIndicator and
 * setIndicator.
 */
package com.zenvolix.bestlink.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.UIKit
import kotlin.math.abs

class VO2MaxIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet?=null, defStyleAttr: Int=0): View(context, attrs, defStyleAttr){

    private var viewWidth=0f
    private var viewHeight=0f

    /**
     * Position along the bar measured in block widths, from 0 at the left to 5 at the right; the
     * precise mode draws its line here.
     */
    private var indicatorXRatio=0f
    private var preciseFlag=false//是否是精准模式
    /**
     * Whole block index; the initial -1 is outside 0..5, so rough mode draws no triangle until a
     * setter runs.
     */
    private var indicatorPos=-1

    private val indicatorSize= UIKit.getDp(8f)
    private val drawTextSize= UIKit.getDp(13f)
    private val textBounds= Rect()

    private val blockHeight = UIKit.getDp(10f)
    /**
     * Raw pixels, not dp; this is half of the gap left between adjacent blocks.
     */
    private val blockPadding= 1.5f

    private var interval = UIKit.getDp(8f)

    private val barBgPaint:Paint
    /**
     * Colour of the filled part in precise mode; the precise draw falls back to invalidPaint while
     * this is null.
     */
    private var currentPaint: Paint? = null
    private val invalidPaint:Paint
    private val atrociousPaint:Paint
    private val fairlyPaint:Paint
    private val finePaint:Paint
    private val veryGoodPaint:Paint
    private val excellentPaint:Paint
    private val textPaint:Paint
    private val indicatorPaint:Paint

    private val blockPaintList: List<Paint>

    private val textList: List<String> = listOf(
        forString(R.string.atrocious),forString(R.string.fairly),
        forString(R.string.fine),forString(R.string.very_good),
        forString(R.string.excellent)
    )

    private var oa: ValueAnimator = ObjectAnimator.ofFloat()
    /**
     * ObjectAnimator resolves this name to getIndicator and setIndicator, so renaming those
     * methods breaks the animation.
     */
    private val propertyName="indicator"

    init {
        barBgPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.windowBg_1)
        }

        invalidPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.windowBg_2)
            xfermode= PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        atrociousPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.label_error)
            xfermode= PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        fairlyPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.label_warning)
            xfermode= PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        finePaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.label_8)
            xfermode= PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        veryGoodPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.label_9)
            xfermode= PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        excellentPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forColor(R.color.label_5)
            xfermode= PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        textPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            strokeWidth=UIKit.getDp(1f)
            textSize=drawTextSize
            textAlign=Paint.Align.LEFT
            color= forAttrColor(context, R.attr.text_4)
        }

        indicatorPaint=Paint().apply {
            isAntiAlias=true
            style=Paint.Style.FILL
            color= forAttrColor(context, R.attr.text_1)
        }

        blockPaintList= listOf(atrociousPaint, fairlyPaint, finePaint, veryGoodPaint, excellentPaint)
    }

    private fun getBlockLength():Float=viewWidth/5

    //根据当前的等级显示指示器
    fun setVo2MaxValue(sex:Int, age:Int, value:Double, preciseFlag:Boolean=false){
        // The level is used as-is; the five paints are indexed by abs(indicatorPos), so only
        // levels from -4 to 4 select a paint.
        indicatorXRatio=UserConfigMMKV.getUserVO2MaxLevel(sex, age, value).toFloat()
        this.preciseFlag=preciseFlag
        indicatorPos=indicatorXRatio.toInt()
        currentPaint=blockPaintList[abs(indicatorPos)]
        postInvalidate()
    }

    //根据当前的vo2Max绘制
    fun setVo2MaxValueWithAnimation(sex:Int, age:Int, value:Double){
        // The +0.5 centres the target inside its block, e.g. level 2 gives 2.5, the middle of the
        // third block.
        indicatorXRatio=UserConfigMMKV.getUserVO2MaxLevel(sex, age, value).toInt()+0.5f
        //如果计算出来的大于等于5 则直接等于4.5
        if (indicatorXRatio>=5f)indicatorXRatio=4.5f
        //如果小于0 直接赋0
        if (value<0)indicatorXRatio=0f
        indicatorPos=indicatorXRatio.toInt()
        preciseFlag=true
        currentPaint=blockPaintList[abs(indicatorPos)]
        // Each animation frame calls setIndicator, which moves the ratio from 0 up to the target
        // and redraws the view.
        oa = ObjectAnimator.ofFloat(this, propertyName, 0f, indicatorXRatio)
        oa.duration = 600L
        oa.start()
    }

    fun setIndexLocation(index: Int){
        // Index runs in the opposite direction to the blocks: index 1 gives value 4, the last
        // (excellent) block. currentPaint is left unchanged here.
        val value = 5 - index
        indicatorXRatio=value.toFloat()
        indicatorPos=value
        preciseFlag=false
        postInvalidate()
    }

    fun setIndexLocationWithAnimation(index: Int){
        val value = 5 - index
        // Index 2 gives 3.5, the centre of block 3. A negative index is forced to 0 below, so the
        // pointer stays at the left edge.
        indicatorXRatio=value.toFloat() + 0.5f
        indicatorPos = value
        if (index<0){
            indicatorXRatio=0f
            indicatorPos=0
        }
        preciseFlag=true
        currentPaint=blockPaintList[abs(indicatorPos)]
        oa = ObjectAnimator.ofFloat(this, propertyName, 0f, indicatorXRatio)
        oa.duration = 600L
        oa.start()

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth=MeasureSpec.getSize(widthMeasureSpec).toFloat()
        //指示器、色块、文字的高度加上三个间隔
        viewHeight=indicatorSize+blockHeight+drawTextSize+interval*3
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (canvas==null)return

        if (preciseFlag){
            drawPreciseVo2MaxIndicator(canvas)
        }else{
            drawRoughlyVo2MaxIndicator(canvas)
        }
        drawTextContent(canvas)
    }

    //绘制大概的vo2Max
    private fun drawRoughlyVo2MaxIndicator(canvas: Canvas){
        // The offscreen layer is needed so the blocks' SRC_IN mode keeps only pixels already
        // covered by the rounded background, which rounds the outer ends of the bar.
        val layerCount = canvas.saveLayer(0f, 0f, viewWidth, viewHeight, null)
        val startY = indicatorSize+interval
        val endY = indicatorSize+interval+blockHeight
        canvas.drawRoundRect(blockPadding, startY, viewWidth-blockPadding, endY, blockHeight/2, blockHeight/2, barBgPaint)
        (0 until 5).forEach{ index ->
            canvas.drawRect(getBlockLength()*index + blockPadding, startY, getBlockLength()*(index+1)- blockPadding, endY, blockPaintList[index])
        }
        canvas.restoreToCount(layerCount)
        if (indicatorPos in 0..5){
            // Centre of the chosen block: with width 500 and indicatorPos 2, this is 100×2+50 =
            // 250.
            val start = getBlockLength()*(indicatorPos)+ getBlockLength() / 2
            val indicator = Path().apply {
                // The apex points down at the bar, and the base spans 2×indicatorSize along y=0.
                moveTo(start, indicatorSize)
                lineTo(start - indicatorSize, 0f)
                lineTo(start + indicatorSize, 0f)
                close()
            }
            canvas.drawPath(indicator, indicatorPaint)
        }
    }

    //绘制更加精准的vo2Max
    private fun drawPreciseVo2MaxIndicator(canvas: Canvas){
        val startY = indicatorSize+interval
        val endY = indicatorSize+interval+blockHeight
        // With width 500 and ratio 2.5, centerX is 497×0.5 = 248.5. A ratio of 0 or less collapses
        // the filled part to the left padding.
        val centerX = if (indicatorXRatio > 0) (viewWidth - blockPadding * 2) * (indicatorXRatio / 5) else blockPadding
        //绘制有效部分
        canvas.drawRect(blockPadding, startY, centerX, endY, currentPaint?: invalidPaint)
        //绘制无效部分
        canvas.drawRect(centerX, startY, viewWidth-blockPadding, endY, invalidPaint)
        //绘制段与段之间的边界
        var indicatorDivision = 1
        while (true){
            if (indicatorDivision > 4)break
            // Each divider is 2×blockPadding wide, centred on a block edge and painted in the
            // background colour, so the continuous fill reads as five segments.
            canvas.drawRect(indicatorDivision* getBlockLength() -blockPadding, startY, indicatorDivision* getBlockLength()+blockPadding, endY, barBgPaint)
            indicatorDivision++
        }
        //小于0时不绘制刻度
        if (indicatorXRatio<0)return
        //当前应该所处的刻度
        canvas.drawLine(centerX, 0f, centerX,  indicatorSize+interval+blockHeight, textPaint)
    }

    private fun drawTextContent(canvas: Canvas){
        (0 until 5).forEach{
            textPaint.getTextBounds(textList[it], 0, textList[it].length, textBounds)
            // Centres each label under its block using its measured width.
            val startX = getBlockLength() * it + getBlockLength()/2 - textBounds.width()/2
            val startY = viewHeight - textBounds.height()/2 - interval
            canvas.drawText(textList[it], startX, startY, textPaint)
        }
    }

    fun getIndicator(): Float = indicatorXRatio

    /**
     * During animation indicatorPos follows the truncated ratio, but currentPaint keeps the final
     * block's colour, so the fill uses that colour throughout.
     */
    fun setIndicator(indicatorIndex: Float) {
        indicatorXRatio = indicatorIndex
        indicatorPos = indicatorIndex.toInt()
        preciseFlag = true
        invalidate()
    }
}
