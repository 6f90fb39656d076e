/*
 * Renders a media transport panel with a play/pause button, a second button with a trapezoid icon,
 * a progress bar with a thumb, and elapsed and total time labels. It draws into an offscreen ARGB
 * bitmap and maps pointer positions back onto that panel. The caller sets the hover flags and
 * target, then calls draw with position, duration and playing state. hit and seekFraction map a
 * normalized point into panel pixels through a homography from the control quad to the panel
 * rectangle. All layout is fixed from width and height at construction, so drawing and hit testing
 * share one geometry.
 */
package com.calterex.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

class TransportPanel(
    val width: Int = 1280,
    val height: Int = 320
) {
    /**
     * The single drawing surface; the canvas below writes into it, and draw clears it to
     * transparent first.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)

    /**
     * Shared by every filled shape, so each step sets its color before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = height * 0.075f
        isFakeBoldText = true
    }

    /**
     * With the default 1280x320 size, the buttons sit at x 537.6 and 742.4, y 108.8, with radius
     * 51.2.
     */
    private val toggleCx = width * 0.42f
    private val cornersCx = width * 0.58f
    private val buttonCy = height * 0.34f
    private val buttonR = height * 0.16f

    /**
     * Outlines the corners icon; draw borrows it for the yellow bar border and then resets its
     * color and width.
     */
    private val iconStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(28, 26, 24)
        style = Paint.Style.STROKE
        strokeWidth = height * 0.018f
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Either a hover flag or a matching target highlights an element.
     */
    var hoverToggle = false
    var hoverCorners = false
    var hoverBar = false
    var target: PanelTarget = PanelTarget.NONE

    private val bar = RectF()
    private val barHit = RectF()

    init {
        val pad = width * 0.05f
        val labelW = width * 0.12f
        val h = height * 0.042f
        // With the defaults, the bar spans x 217.6 to 1062.4 and y 233.6 to 247.04, leaving room
        // for the time labels on both sides.
        bar.set(pad + labelW, height * 0.73f, width - pad - labelW, height * 0.73f + h)
        val hitPad = height * 0.14f
        // Extends the touch area only vertically, by 44.8 px each way, so a thin bar is easy to
        // grab.
        barHit.set(
            bar.left,
            bar.top - hitPad,
            bar.right,
            bar.bottom + hitPad
        )
    }

    /**
     * Paint order matters: later shapes cover earlier ones, so the thumb sits above the track and
     * the played part.
     */
    fun draw(positionMs: Long, durationMs: Long, playing: Boolean) {
        bitmap.eraseColor(Color.TRANSPARENT)

        val plate = RectF(width * 0.028f, height * 0.05f, width * 0.972f, height * 0.95f)
        fill.color = Color.argb(210, 22, 20, 18)
        canvas.drawRoundRect(plate, height * 0.16f, height * 0.16f, fill)

        drawRoundButton(toggleCx, hoverToggle || target == PanelTarget.TOGGLE) {
            if (playing) drawPause(toggleCx, buttonCy, buttonR)
            else drawPlay(toggleCx, buttonCy, buttonR)
        }
        drawRoundButton(cornersCx, hoverCorners || target == PanelTarget.CORNERS) {
            drawCorners(cornersCx, buttonCy, buttonR)
        }

        val frac = fractionOf(positionMs, durationMs)
        val radius = bar.height() * 0.5f
        fill.color = Color.argb(170, 120, 116, 112)
        canvas.drawRoundRect(bar, radius, radius, fill)

        if (frac > 0f) {
            val played = RectF(bar.left, bar.top, bar.left + bar.width() * frac, bar.bottom)
            // Keeps rounded ends intact for tiny progress: frac 0.01 gives 8.4 px, which is
            // widened to the 13.44 px bar height.
            if (played.width() < bar.height()) played.right = played.left + bar.height()
            fill.color = Color.WHITE
            canvas.drawRoundRect(played, radius, radius, fill)
        }

        val dragging = hoverBar || target == PanelTarget.BAR
        // With the defaults, the thumb radius is 14.1 px at rest and 22.8 px while dragging, plus
        // a translucent halo 4 px larger.
        val thumbR = bar.height() * (if (dragging) 1.7f else 1.05f)
        val tx = bar.left + bar.width() * frac
        val ty = bar.centerY()
        fill.color = Color.argb(90, 255, 255, 255)
        canvas.drawCircle(tx, ty, thumbR + 4f, fill)
        fill.color = Color.WHITE
        canvas.drawCircle(tx, ty, thumbR, fill)

        // Yellow border around the progress bar while it is hovered or targeted.
        if (dragging) {
            val border = RectF(bar)
            border.inset(-bar.height() * 0.9f, -bar.height() * 0.9f)
            iconStroke.color = Color.rgb(255, 220, 60)
            iconStroke.strokeWidth = bar.height() * 0.45f
            canvas.drawRoundRect(
                border,
                border.height() * 0.5f,
                border.height() * 0.5f,
                iconStroke
            )
            // Restore the icon/stroke color for the button icons.
            iconStroke.color = Color.rgb(28, 26, 24)
            iconStroke.strokeWidth = height * 0.018f
        }

        val total = formatTime(durationMs)
        // Uses the clamped fraction, so a position past the duration shows the total and a
        // negative one shows 0:00.
        val current = formatTime(if (durationMs > 0) (durationMs * frac).toLong() else 0L)
        val labelY = bar.centerY() + text.textSize * 0.35f
        text.textAlign = Paint.Align.LEFT
        canvas.drawText(current, width * 0.045f, labelY, text)
        text.textAlign = Paint.Align.RIGHT
        canvas.drawText(total, width * 0.955f, labelY, text)
    }

    /**
     * Returns None whenever the quad, the homography or the point mapping comes back null; the
     * panel corners are listed clockwise from top-left.
     */
    fun hit(normX: Float, normY: Float, cornersNorm: FloatArray): PanelHit {
        val quad = Geometry.controlQuad(cornersNorm) ?: return PanelHit.None
        val rectCorners = floatArrayOf(
            0f, 0f, width.toFloat(), 0f,
            width.toFloat(), height.toFloat(), 0f, height.toFloat()
        )
        val h = Homography.solve(quad, rectCorners) ?: return PanelHit.None
        val p = Homography.apply(h, normX, normY) ?: return PanelHit.None
        return hitInPanel(p.first, p.second)
    }

    /** Map a normalized point to a seek fraction along the progress bar. */
    fun seekFraction(normX: Float, normY: Float, cornersNorm: FloatArray): Float? {
        // Unlike hit, this ignores y and the buttons, so a drag that leaves the bar keeps
        // producing a clamped fraction from x alone.
        val quad = Geometry.controlQuad(cornersNorm) ?: return null
        val rectCorners = floatArrayOf(
            0f, 0f, width.toFloat(), 0f,
            width.toFloat(), height.toFloat(), 0f, height.toFloat()
        )
        val h = Homography.solve(quad, rectCorners) ?: return null
        val p = Homography.apply(h, normX, normY) ?: return null
        if (bar.width() < 1f) return null
        return ((p.first - bar.left) / bar.width()).coerceIn(0f, 1f)
    }

    private fun hitInPanel(x: Float, y: Float): PanelHit {
        // The hit radius of 69.12 px is larger than the 1.28x glow; the two button circles are
        // 204.8 px apart, so their hit areas never overlap.
        val r = buttonR * 1.35f
        if ((x - toggleCx) * (x - toggleCx) + (y - buttonCy) * (y - buttonCy) <= r * r) {
            return PanelHit.Toggle
        }
        if ((x - cornersCx) * (x - cornersCx) + (y - buttonCy) * (y - buttonCy) <= r * r) {
            return PanelHit.Corners
        }
        if (barHit.contains(x, y)) {
            // For example, x 640 gives (640 - 217.6) / 844.8 = 0.5.
            val frac = if (bar.width() < 1f) 0f
                       else ((x - bar.left) / bar.width()).coerceIn(0f, 1f)
            return PanelHit.Bar(frac)
        }
        return PanelHit.None
    }

    /**
     * The icon lambda runs last, after the fill is set dark, so play and pause draw in that color
     * on the white disc.
     */
    private fun drawRoundButton(cx: Float, hot: Boolean, icon: () -> Unit) {
        if (hot) {
            fill.color = Color.argb(90, 255, 220, 60)
            canvas.drawCircle(cx, buttonCy, buttonR * 1.28f, fill)
        }
        fill.color = Color.WHITE
        canvas.drawCircle(cx, buttonCy, buttonR, fill)
        fill.color = Color.rgb(28, 26, 24)
        icon()
    }

    /**
     * Stroked trapezoid, narrower on top than at the bottom.
     */
    private fun drawCorners(cx: Float, cy: Float, r: Float) {
        val topH = r * 0.34f
        val botH = r * 0.40f
        val topHalf = r * 0.28f
        val botHalf = r * 0.48f
        val path = Path().apply {
            moveTo(cx - topHalf, cy - topH)
            lineTo(cx + topHalf, cy - topH)
            lineTo(cx + botHalf, cy + botH)
            lineTo(cx - botHalf, cy + botH)
            close()
        }
        canvas.drawPath(path, iconStroke)
    }

    private fun drawPlay(cx: Float, cy: Float, r: Float) {
        val a = r * 0.36f
        // Nudges the triangle right by 0.1r so it looks centered in the circle.
        val shift = r * 0.1f
        val path = Path().apply {
            moveTo(cx - a + shift, cy - a)
            lineTo(cx - a + shift, cy + a)
            lineTo(cx + a * 1.05f + shift, cy)
            close()
        }
        canvas.drawPath(path, fill)
    }

    private fun drawPause(cx: Float, cy: Float, r: Float) {
        val h = r * 0.46f
        val w = r * 0.15f
        val gap = r * 0.16f
        val top = cy - h * 0.5f
        canvas.drawRoundRect(
            RectF(cx - gap - w, top, cx - gap, top + h),
            w * 0.5f, w * 0.5f, fill
        )
        canvas.drawRoundRect(
            RectF(cx + gap, top, cx + gap + w, top + h),
            w * 0.5f, w * 0.5f, fill
        )
    }

    /**
     * A zero or negative duration yields 0 instead of dividing by zero.
     */
    private fun fractionOf(positionMs: Long, durationMs: Long): Float {
        if (durationMs <= 0L) return 0f
        return (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Truncates to whole seconds: 59999 ms becomes 0:59 and 3725000 ms becomes 1:02:05.
     */
    private fun formatTime(ms: Long): String {
        if (ms <= 0L) return "0:00"
        val totalSec = (ms / 1000L).toInt()
        val s = totalSec % 60
        val m = (totalSec / 60) % 60
        val h = totalSec / 3600
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
               else String.format("%d:%02d", m, s)
    }
}
