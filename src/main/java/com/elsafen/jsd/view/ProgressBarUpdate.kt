/*
 * Draws a whole-number percent label centred in white over a ProgressBar. Each setProgress call
 * rebuilds the label before the base class takes the value, and onDraw paints it over the bar.
 */
package com.elsafen.jsd.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * 自定义带进度百分比的进度条
 */
class ProgressBarUpdate : ProgressBar {

    private var mPaint: Paint? = null
    private var text: String? = null

    constructor(context: Context) : super(context) {
        initText()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initText()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initText()
    }

    private fun initText() {
        mPaint = Paint()
        mPaint!!.color = Color.WHITE
        mPaint!!.textSize = 28f
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = Rect()
        mPaint!!.getTextBounds(text, 0, text!!.length, rect)
        // 文字居中绘制
        val x = width / 2 - rect.centerX()
        // getTextBounds measures from the baseline, so centerY is negative for glyphs above it.
        // Subtracting it puts the baseline below the middle, so the text looks vertically centred.
        val y = height / 2 - rect.centerY()
        canvas.drawText(text!!, x.toFloat(), y.toFloat(), mPaint!!)
    }

    private fun setText() {
        setText(progress)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        // The label is rebuilt before the base class stores the value, so it is ready when the bar
        // redraws.
        setText(progress)
        super.setProgress(progress)

    }

    private fun setText(progress: Int) {
        // Integer division truncates: progress 37 with max 200 gives 3700 / 200 = 18, shown as
        // "18%".
        val percent = progress * 100 / max
        text = "$percent%"
    }
}
