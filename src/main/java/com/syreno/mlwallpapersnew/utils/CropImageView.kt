/*
 * Shows an image with a crop box over it that can be moved and resized, and cuts the boxed region
 * out of the bitmap. On touch down it picks a corner handle or the box body, and each move shifts
 * the matching edges. On up it reports the box. onDraw rebuilds the hit areas from the four edge
 * fields, so touches test the rectangles from the last draw. Setting an image posts initialize,
 * which places a 200 by 300 box at the image matrix translation. croppedBitmap maps the box back
 * to bitmap pixels through the inverted image matrix.
 */
package com.syreno.mlwallpapersnew.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ImageView
import com.syreno.mlwallpapersnew.R

class CropImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
    /**
     * Outline paint. The four corner paints are filled squares, and init gives all five the
     * primary colour.
     */
    private val mRectPaint: Paint = Paint()
    private val paintLeftTop: Paint = Paint()
    private val paintLeftBottom: Paint = Paint()
    private val paintRightTop: Paint = Paint()
    private val paintRightBottom: Paint = Paint()
    private val mMatrix: Matrix = Matrix()
    /**
     * rectKotak and the four corner rects are hit areas. onDraw rebuilds them and ACTION_DOWN
     * tests them.
     */
    private val rectKotak = RectF()
    private val rectLT = RectF()
    private val rectLB = RectF()
    private val rectRT = RectF()
    private val rectRB = RectF()
    /**
     * Holds the nine values of the image matrix, filled by initialize. Indices 2 and 5 are its x
     * and y translation.
     */
    private val posImage = FloatArray(9)
    /**
     * Box edges in view pixels. Corner drags set them freely, so left may pass right or top may
     * pass bottom.
     */
    private var posLeft = 0f
    private var posTop = 0f
    private var posRight = 0f
    private var posBottom = 0f
    /**
     * The box size that initialize places. sizeKotakTouch is the side of each square corner
     * handle.
     */
    private var widthKotak = 200f
    private var heightKotak = 300f
    private var sizeKotakTouch = 20f
    /**
     * The handle the current gesture holds: one of the companion codes, or 0 for none, in which
     * case moves change nothing.
     */
    private var touchedKotak = 0
    private var posX = 0f
    private var posY = 0f
    /**
     * The pointer position that drag deltas are measured from. It is reset on down and after each
     * drag step.
     */
    private var lastPosX = 0f
    private var lastPosY = 0f

    private var displayWidth = 0
    private var displayHeight = 0
    private var imgWidth = 0
    private var imgHeight = 0


    /**
     * Set by setOnUpCallback and called on every ACTION_UP.
     */
    private var mOnUpCallback: OnUpCallback? = null

    /** Quality for compressing the cropped image; croppedBitmap hands back the bitmap itself. */
    private var compressQuality = 100
    private var outputMaxWidth = 0
    private var outputMaxHeight = 0
    private var cropMode = CropMode.FREE

    /** FREE is the box this view draws: any size, moved and resized freely. */
    enum class CropMode { FREE }

    enum class RotateDegrees(val value: Int) { ROTATE_90D(90) }

    fun setCompressQuality(quality: Int) {
        compressQuality = quality
    }

    fun setOutputMaxSize(width: Int, height: Int) {
        outputMaxWidth = width
        outputMaxHeight = height
    }

    fun setCropMode(mode: CropMode) {
        cropMode = mode
    }

    /**
     * The part of the bitmap under the box, mapped from view to image pixels through the image
     * matrix, scaled down to fit the output max size with its proportions kept. Null with no image
     * or with a box outside it.
     */
    val croppedBitmap: Bitmap?
        get() {
            val source = (drawable as? BitmapDrawable)?.bitmap ?: return null
            val inverse = Matrix()
            // The inverse undoes the transform the view applies, turning view coordinates into
            // bitmap pixels.
            imageMatrix.invert(inverse)
            val box = RectF(posLeft, posTop, posRight, posBottom)
            // Sorting handles a corner dragged past the opposite edge: left 300 and right 100
            // become 100..300.
            box.sort()
            inverse.mapRect(box)
            val rect = Rect()
            box.round(rect)
            // intersect clips the rect to the bitmap and returns false when the two don't overlap
            // at all.
            if (!rect.intersect(0, 0, source.width, source.height)) return null
            val cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height())
            // Example: an 800x600 crop with a 400x400 max gives min(0.5, 0.67) = 0.5, so the
            // result is 400x300.
            val scale = Math.min(outputMaxWidth.toFloat() / cropped.width, outputMaxHeight.toFloat() / cropped.height)
            // With no max size set (0) or a crop already inside it, the unscaled crop is returned.
            if (outputMaxWidth <= 0 || outputMaxHeight <= 0 || scale >= 1f) return cropped
            // max(1, ...) keeps each side at least one pixel when the scale is very small.
            return Bitmap.createScaledBitmap(cropped, Math.max(1, (cropped.width * scale).toInt()), Math.max(1, (cropped.height * scale).toInt()), true)
        }

    /** Turns the shown image; the box starts again on the turned image. */
    fun rotateImage(degrees: RotateDegrees) {
        val source = (drawable as? BitmapDrawable)?.bitmap ?: return
        val matrix = Matrix()
        matrix.postRotate(degrees.value.toFloat())
        // Builds a new rotated bitmap. Going through setImageBitmap posts initialize again, which
        // is what resets the box.
        setImageBitmap(Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true))
    }

    /**
     * Receives the box at the end of each gesture.
     */
    interface OnUpCallback {
        fun onRectFinished(rect: Rect)
    }

    fun setOnUpCallback(onUpCallback: OnUpCallback) {
        mOnUpCallback = onUpCallback
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                posX = event.x
                posY = event.y
                lastPosX = posX
                lastPosY = posY
                // Corners are tested before the body, so a press on a handle that also lies in the
                // drag area resizes rather than moves. A press on nothing leaves touchedKotak at
                // the 0 that the last UP set.
                if (isTouchKotak(event, rectLT)) {
                    touchedKotak = KOTAK_LEFT_TOP
                } else if (isTouchKotak(event, rectLB)) {
                    touchedKotak = KOTAK_LEFT_BOTTOM
                } else if (isTouchKotak(event, rectRT)) {
                    touchedKotak = KOTAK_RIGHT_TOP
                } else if (isTouchKotak(event, rectRB)) {
                    touchedKotak = KOTAK_RIGHT_BOTTOM
                } else if (isTouchKotak(event, rectKotak)) {
                    touchedKotak = DRAG_KOTAK
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                posX = event.x
                posY = event.y
                when (touchedKotak) {
                    // Corner cases move only the two edges that meet at that corner to the finger.
                    // Nothing bounds them against the image or the opposite edge.
                    KOTAK_LEFT_TOP -> {
                        posLeft = posX
                        posTop = posY
                    }
                    KOTAK_LEFT_BOTTOM -> {
                        posLeft = posX
                        posBottom = posY
                    }
                    KOTAK_RIGHT_TOP -> {
                        posRight = posX
                        posTop = posY
                    }
                    KOTAK_RIGHT_BOTTOM -> {
                        posRight = posX
                        posBottom = posY
                    }
                    DRAG_KOTAK -> {
                        // The delta is last minus current, so subtracting it moves the box with
                        // the finger. Last x 100 and now 110 give dX -10, so left 50 becomes 60.
                        val dX = lastPosX - event.x
                        val dY = lastPosY - event.y
                        // A move that would take the left or top edge past the image's
                        // translation is not made on that axis.
                        if (posLeft - dX >= positionImageX) {
                            posLeft -= dX
                            posRight -= dX
                        }
                        if (posTop - dY >= positionImageY) {
                            posTop -= dY
                            posBottom -= dY
                        }

                        lastPosX = event.x
                        lastPosY = event.y
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchedKotak = 0
                // Reported in view pixels, truncated to ints and unsorted, unlike croppedBitmap.
                mOnUpCallback?.onRectFinished(Rect(posLeft.toInt(), posTop.toInt(), posRight.toInt(), posBottom.toInt()))
            }
        }
        return true
    }

    private fun isTouchKotak(e: MotionEvent, rect: RectF): Boolean {
        return rect.contains(e.x, e.y)
    }

    /**
     * The x and y translation of the image matrix, as last read by initialize.
     */
    private val positionImageX: Float
        get() = posImage[2]
    private val positionImageY: Float
        get() = posImage[5]

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Posted rather than called, so initialize runs later on the UI thread, after this call
        // has returned.
        post(Runnable { initialize() })
    }

    // Deferred too: a layout's image source is set from the base constructor, before this class's
    // properties exist.
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        post(Runnable { initialize() })
    }

    /**
     * Places a fresh box of the default size at the matrix translation, discarding any earlier box
     * position.
     */
    private fun initialize() {
        imageMatrix.getValues(posImage)
        displayWidth = context.resources.displayMetrics.widthPixels
        displayHeight = context.resources.displayMetrics.heightPixels
        posLeft = positionImageX
        posTop = positionImageY
        posRight = posLeft + widthKotak
        posBottom = posTop + heightKotak
        Log.d(TAG, "$posLeft, $posTop")
    }

    /**
     * Handles are squares of side sizeKotakTouch centred on each corner. With select 10, a corner
     * at (50, 80) gets 40..60 by 70..90.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // rectKotak is refreshed on every draw and is the drag hit area used on DOWN.
        rectKotak.set(posLeft, posTop, posRight, posBottom)
        // The drag area is shifted 5 px up and left from the drawn outline.
        rectKotak.offset(-5f, -5f)
        canvas.drawRect(posLeft, posTop, posRight, posBottom, mRectPaint)
        val select = sizeKotakTouch / 2.0f
        rectLT.set(posLeft - select, posTop - select, posLeft + select, posTop + select)
        rectLB.set(posLeft - select, posBottom - select, posLeft + select, posBottom + select)
        rectRT.set(posRight - select, posTop - select, posRight + select, posTop + select)
        rectRB.set(posRight - select, posBottom - select, posRight + select, posBottom + select)
        canvas.drawRect(rectLT, paintLeftTop)
        canvas.drawRect(rectLB, paintLeftBottom)
        canvas.drawRect(rectRT, paintRightTop)
        canvas.drawRect(rectRB, paintRightBottom)
    }


    fun setRotation() {

    }

    companion object {
        private const val TAG = "CropImageView"
        /**
         * Touch states for touchedKotak. 0, which matches none of them, means nothing is held.
         */
        const val KOTAK_LEFT_TOP = 0x01
        const val KOTAK_LEFT_BOTTOM = 0x02
        const val KOTAK_RIGHT_TOP = 0x03
        const val KOTAK_RIGHT_BOTTOM = 0x04
        const val DRAG_KOTAK = 0x05
    }

    /**
     * Declared after every property, so the paints and rects already exist when it runs.
     * initialize here reads whatever image matrix the view has at construction.
     */
    init {
        mRectPaint.setColor(context.resources.getColor(R.color.colorPrimary))
        mRectPaint.style = Paint.Style.STROKE
        mRectPaint.strokeWidth = 4f
        paintLeftTop.setColor(context.resources.getColor(R.color.colorPrimary))
        paintLeftTop.style = Paint.Style.FILL
        paintLeftBottom.setColor(context.resources.getColor(R.color.colorPrimary))
        paintLeftBottom.style = Paint.Style.FILL
        paintRightTop.setColor(context.resources.getColor(R.color.colorPrimary))
        paintRightTop.style = Paint.Style.FILL
        paintRightBottom.setColor(context.resources.getColor(R.color.colorPrimary))
        paintRightBottom.style = Paint.Style.FILL
        initialize()
    }
}
