/*
 * Drives MainActivity under Robolectric with a fake video registered for each test. Touches and
 * hovers go through the GL view in normalized coordinates. The tests then check the shadow
 * player's state, the renderer's mode and flags, and the panel's target and hover state. Panel
 * presses are placed with panelPoint, so they land where the control quad puts each piece for
 * TRAPEZOID.
 */
package com.calterex.player

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val video = Uri.parse("content://media/external/video/media/1")
    private lateinit var player: MediaPlayer

    @Before
    fun registerVideo() {
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), video)
        // MediaInfo sets a 60 000 ms duration and a 100 ms preparation delay, so prepareAsync
        // finishes only after the looper has run 100 ms.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(60_000, 100))
        // Keeps the newest player the activity creates; in the picker test none exists until the
        // result comes back.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    private fun launch(data: Uri? = video): ActivityController<MainActivity> {
        val intent = if (data == null) Intent(Intent.ACTION_MAIN)
                     else Intent(Intent.ACTION_VIEW).setDataAndType(data, "video/*")
        // setup() runs create through resume; idling 200 ms passes the 100 ms preparation delay,
        // so the prepared listener has started playback.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle(200) }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun MainActivity.glView() = findViewById<TrapezoidGLView>(R.id.gl_view)!!

    private fun MainActivity.touch(action: Int, x: Float, y: Float) {
        val view = glView()
        // Pixel coordinates are built from normalized ones because the activity divides by the
        // view's size.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * view.width, y * view.height, 0))
    }

    private fun MainActivity.tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun MainActivity.tapCorners(corners: FloatArray) {
        for (i in 0 until 4) tap(corners[i * 2], corners[i * 2 + 1])
    }

    private fun MainActivity.tapPanel(px: Float, py: Float) = panelPoint(px, py).let { (x, y) -> tap(x, y) }

    // Launched on the video, corners set to TRAPEZOID and the panel shown.
    private fun playingWithPanel(): MainActivity = launch().get().apply {
        tapCorners(TRAPEZOID)
        // With the corners set and the controls hidden, only this tap's ACTION_UP acts, and it
        // shows the panel.
        tap(0.5f, 0.5f)
    }

    @Test
    fun viewIntentPlaysItsVideo() {
        launch()
        assertTrue(player.isPlaying)
    }

    @Test
    fun noDataAsksThePickerAndPlaysThePick() {
        val activity = launch(null).get()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Either picker action passes.
        assertTrue(pick.intent.action == Intent.ACTION_GET_CONTENT || pick.intent.action == Intent.ACTION_OPEN_DOCUMENT)
        assertEquals("video/*", pick.intent.type)
        // Delivered as the result of the request the activity started, which then calls play.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(video))
        idle(200)
        assertTrue(player.isPlaying)
    }

    @Test
    fun newGlSurfaceReachesThePlayer() {
        val renderer = launch().get().glView().renderer
        val surfaces = ArrayList<Surface>()
        val handOver = renderer.onSurfaceReady!!
        renderer.onSurfaceReady = { surfaces += it; handOver(it) }
        // Two surface creations with null GL arguments; the hand-over is posted to the UI thread,
        // so the idle below runs it.
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceCreated(null, null)
        idle(200)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // The player switched to the newer Surface, so the first one was released.
        assertFalse(surfaces[0].isValid)
        assertTrue(surfaces[1].isValid)
    }

    @Test
    fun pausePausesThePlayerAndDestroyReleasesIt() {
        val controller = launch()
        controller.pause()
        // Pausing the controller runs onPause, which pauses the prepared player; destroy then
        // releases it, leaving the shadow in END.
        assertFalse(player.isPlaying)
        controller.stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun fourTapsSetTheCornersAndPlay() {
        val activity = launch().get()
        activity.tapCorners(TRAPEZOID)
        assertEquals(TrapezoidRenderer.MODE_PLAY, activity.glView().renderer.mode)
    }

    @Test
    fun bunchedTapsAreDroppedAndTheTapsStartOver() {
        val activity = launch().get()
        // Sides of 0.02 give an area of 0.0004, under the 1% minimum, so the quad is dropped and
        // the taps are cleared; TRAPEZOID's 0.64 then passes.
        activity.tapCorners(floatArrayOf(0.5f, 0.5f, 0.52f, 0.5f, 0.52f, 0.52f, 0.5f, 0.52f))
        assertEquals(TrapezoidRenderer.MODE_SETUP, activity.glView().renderer.mode)
        activity.tapCorners(TRAPEZOID)
        assertEquals(TrapezoidRenderer.MODE_PLAY, activity.glView().renderer.mode)
    }

    @Test
    fun tapShowsThePanelAndATapOffItHidesIt() {
        val activity = playingWithPanel()
        assertTrue(activity.glView().renderer.showControls)
        // Panel pixel (100, 40) hits nothing, so the press targets NONE and its release hides the
        // panel.
        activity.tapPanel(100f, 40f)
        assertFalse(activity.glView().renderer.showControls)
    }

    @Test
    fun toggleButtonPausesAndResumes() {
        val activity = playingWithPanel()
        // The toggle's pixel: the first tap pauses, the second starts playback again, and each
        // release resets the target.
        activity.tapPanel(537.6f, 108.8f)
        assertFalse(player.isPlaying)
        activity.tapPanel(537.6f, 108.8f)
        assertTrue(player.isPlaying)
        assertEquals(PanelTarget.NONE, activity.panel.target)
    }

    @Test
    fun pressOnTheBarSeeksAndADragFollows() {
        val activity = playingWithPanel()
        val (x, y) = panelPoint(428.8f, 240f)
        activity.touch(MotionEvent.ACTION_DOWN, x, y)
        idle(0)
        assertEquals(PanelTarget.BAR, activity.panel.target)
        // Bar fraction 0.25 of a 60 000 ms video is 15 000 ms, checked with a 300 ms tolerance.
        assertEquals(15_000f, player.currentPosition.toFloat(), 300f)
        val (dragX, dragY) = panelPoint(851.2f, 300f)
        activity.touch(MotionEvent.ACTION_MOVE, dragX, dragY)
        idle(0)
        // The drag point reads 0.75 of the bar, and 0.75 × 60 000 = 45 000 ms.
        assertEquals(45_000f, player.currentPosition.toFloat(), 300f)
    }

    @Test
    fun cornersButtonGoesBackToSetup() {
        val activity = playingWithPanel()
        // The corners button clears the corners, returns to setup and hides the panel.
        activity.tapPanel(742.4f, 108.8f)
        val renderer = activity.glView().renderer
        assertEquals(TrapezoidRenderer.MODE_SETUP, renderer.mode)
        assertFalse(renderer.showControls)
    }

    @Test
    fun hoverFollowsThePanelAndExitClearsIt() {
        val activity = playingWithPanel()
        val view = activity.glView()
        val (x, y) = panelPoint(537.6f, 108.8f)
        fun hover(action: Int) = view.dispatchGenericMotionEvent(
            MotionEvent.obtain(0, 0, action, x * view.width, y * view.height, 0).apply { source = InputDevice.SOURCE_MOUSE })
        hover(MotionEvent.ACTION_HOVER_MOVE)
        assertTrue(activity.panel.hoverToggle)
        hover(MotionEvent.ACTION_HOVER_EXIT)
        // Exit clears the hover flags regardless of position.
        assertFalse(activity.panel.hoverToggle)
    }
}
