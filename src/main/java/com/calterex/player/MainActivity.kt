package com.calterex.player

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View

/**
 * Plays the video the activity was opened with (or one picked) onto the renderer's Surface, and
 * turns taps into corner setup and presses on the control panel.
 */
class MainActivity : Activity() {

    private lateinit var glView: TrapezoidGLView
    private lateinit var renderer: TrapezoidRenderer
    internal val panel = TransportPanel()
    private val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    // Position, duration and transport calls are only valid once the player is prepared.
    private var prepared = false
    private val readyPlayer: MediaPlayer? get() = player?.takeIf { prepared }
    // The newest Surface from the renderer; kept for a player created after it arrives.
    private var surface: Surface? = null

    // Corner taps so far, as x,y pairs in normalized screen space.
    private val taps = ArrayList<Float>()
    private var corners: FloatArray? = null

    // Redraws the shown panel so the time and the bar move; posted only while it is shown.
    private val tick = object : Runnable {
        override fun run() {
            redrawPanel()
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        glView = findViewById<TrapezoidGLView>(R.id.gl_view)!!
        renderer = glView.renderer
        renderer.controlBitmap = panel.bitmap
        // Called on the GL thread each time the GL surface is created; the old Surface is done with.
        renderer.onSurfaceReady = { s -> runOnUiThread { player?.setSurface(s); surface?.release(); surface = s } }
        glView.setOnTouchListener { v, e -> onTouch(v, e); true }
        glView.setOnHoverListener { v, e -> onHover(v, e) }

        val uri = intent?.data
        if (uri != null) play(uri)
        else startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_VIDEO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && uri != null) play(uri)
    }

    override fun onPause() {
        super.onPause()
        glView.onPause()
        readyPlayer?.let { if (it.isPlaying) it.pause() }
    }

    override fun onResume() {
        super.onResume()
        glView.onResume()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        prepared = false
        surface?.release()
        renderer.release()
        super.onDestroy()
    }

    private fun play(uri: Uri) {
        player?.release()
        prepared = false
        player = MediaPlayer().apply {
            setDataSource(this@MainActivity, uri)
            surface?.let { setSurface(it) }
            setOnPreparedListener { prepared = true; it.start() }
            prepareAsync()
        }
    }

    private fun onTouch(v: View, e: MotionEvent) {
        val x = e.x / v.width
        val y = e.y / v.height
        val quad = corners
        val up = e.actionMasked == MotionEvent.ACTION_UP
        if (renderer.mode == TrapezoidRenderer.MODE_SETUP || quad == null) {
            if (up) addCorner(x, y)
        } else if (!renderer.showControls) {
            if (up) showPanel(true)
        } else when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> panel.target = when (val hit = panel.hit(x, y, quad)) {
                PanelHit.Toggle -> PanelTarget.TOGGLE
                PanelHit.Corners -> PanelTarget.CORNERS
                is PanelHit.Bar -> { seekTo(hit.fraction); PanelTarget.BAR }
                PanelHit.None -> PanelTarget.NONE
            }
            MotionEvent.ACTION_MOVE ->
                if (panel.target == PanelTarget.BAR) panel.seekFraction(x, y, quad)?.let { seekTo(it) }
            MotionEvent.ACTION_UP -> {
                when (panel.target) {
                    PanelTarget.TOGGLE -> readyPlayer?.let { if (it.isPlaying) it.pause() else it.start() }
                    PanelTarget.CORNERS -> resetCorners()
                    PanelTarget.NONE -> showPanel(false)
                    PanelTarget.BAR -> Unit
                }
                panel.target = PanelTarget.NONE
            }
        }
        redrawPanel()
    }

    private fun onHover(v: View, e: MotionEvent): Boolean {
        val quad = corners
        if (!renderer.showControls || quad == null) return false
        val hit = if (e.actionMasked == MotionEvent.ACTION_HOVER_EXIT) PanelHit.None
                  else panel.hit(e.x / v.width, e.y / v.height, quad)
        panel.hoverToggle = hit == PanelHit.Toggle
        panel.hoverCorners = hit == PanelHit.Corners
        panel.hoverBar = hit is PanelHit.Bar
        redrawPanel()
        return true
    }

    // Setup taps run top-left, top-right, bottom-right, bottom-left; a quad too small to use is
    // dropped and the taps start over.
    private fun addCorner(x: Float, y: Float) {
        taps += x; taps += y
        if (taps.size < 8) return
        val quad = taps.toFloatArray()
        taps.clear()
        if (Geometry.area(quad) < MIN_AREA) return
        corners = quad
        renderer.setCorners(quad)
        renderer.mode = TrapezoidRenderer.MODE_PLAY
    }

    private fun resetCorners() {
        corners = null
        taps.clear()
        renderer.setCorners(null)
        renderer.mode = TrapezoidRenderer.MODE_SETUP
        showPanel(false)
    }

    private fun showPanel(shown: Boolean) {
        renderer.showControls = shown
        handler.removeCallbacks(tick)
        if (shown) handler.postDelayed(tick, TICK_MS)
    }

    private fun seekTo(fraction: Float) {
        readyPlayer?.let { it.seekTo((fraction * it.duration).toInt()) }
    }

    // The panel's bitmap is only drawn while it is shown; the view is asked for a frame either way.
    private fun redrawPanel() {
        val p = readyPlayer
        if (renderer.showControls) synchronized(renderer.bitmapLock) {
            panel.draw(p?.currentPosition?.toLong() ?: 0L, p?.duration?.toLong() ?: 0L, p?.isPlaying == true)
        }
        glView.requestRender()
    }

    companion object {
        private const val PICK_VIDEO = 1
        private const val TICK_MS = 250L
        // Smallest usable quad: 1% of the screen.
        private const val MIN_AREA = 0.01f
    }
}
