/*
 * Renders a video stream onto a GLSurfaceView, either as the whole frame or warped onto a
 * four-corner quad given in normalized screen coordinates. A SurfaceTexture on an external texture
 * receives the frames, and its listener counts them and asks for a redraw. onDrawFrame then
 * latches at most one update per draw before it picks setup or play drawing. In play mode, a
 * homography from the unit video square to the corners is inverted and fed to three passes: a
 * blurred ambilight built in a ladder of small framebuffers, the sharp video masked to the quad,
 * and an optional control bitmap warped onto a quad derived from the corners. Corners, mode, flags
 * and the bitmap are set from other threads and read on the GL thread through locks or volatile
 * fields; onSurfaceCreated and then onSurfaceChanged must run before drawing, since they create
 * the textures, programs and framebuffers.
 */
package com.calterex.player

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * requestRender is invoked whenever a new video frame arrives and after each resize, so drawing is
 * driven by these calls.
 */
class TrapezoidRenderer(
    private val requestRender: () -> Unit,
) : GLSurfaceView.Renderer {

    /**
     * Recreated in each onSurfaceCreated on the external texture videoTex; null after release.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private var videoTex = 0
    private var uiTex = 0
    /**
     * Corner coordinates in the same y-down 0..1 screen space as vNorm, paired with the
     * eight-float videoCorners in Homography.solve; null means no warp, and onDrawFrame then falls
     * back to the setup drawing.
     */
    private var cornersNorm: FloatArray? = null
    /**
     * Guards cornersNorm; both accessors copy, so neither the caller's array nor the one handed to
     * the GL thread can change under the other.
     */
    private val cornerLock = Any()

    // Transform matrix from the SurfaceTexture, mapping video UV to external texture coordinates.
    private val texMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Called on the GL thread with a new Surface each time the GL surface is created; the producer
     * must switch to it, because the previous SurfaceTexture has been released.
     */
    var onSurfaceReady: ((Surface) -> Unit)? = null
    /**
     * Written from other threads and read during each draw; single flags need no lock.
     */
    @Volatile var showControls = false
    @Volatile var mode = MODE_SETUP   // MODE_SETUP draws the full frame; MODE_PLAY draws the warp

    /**
     * drawControls holds this lock while uploading controlBitmap, so a thread that draws into the
     * bitmap under the same lock never overlaps the upload.
     */
    val bitmapLock = Any()
    @Volatile var controlBitmap: Bitmap? = null

    /**
     * Each program handle is 0 if its compile or link failed.
     */
    private var programFill = 0
    private var programBlur = 0
    private var programSharp = 0
    private var programUi = 0
    private var programSetup = 0
    /**
     * True when the driver lists GL_OES_standard_derivatives; this selects the anti-aliased sharp
     * shader.
     */
    private var derivatives = false

    /**
     * Incremented on the listener's thread and cleared on the GL thread, both under frameLock;
     * several frames arriving between draws collapse into one updateTexImage call.
     */
    private var pendingFrames = 0
    private val frameLock = Any()
    /**
     * Becomes true after the first successful latch and false when the surface is released, so
     * only the black clear is drawn until a frame exists.
     */
    private var hasFrame = false

    // Offscreen buffers: A = warped fill, B/C/D = blur ladder.
    private var fboA: Fbo? = null
    private var fboB: Fbo? = null
    private var fboC: Fbo? = null
    private var fboD: Fbo? = null

    /**
     * Viewport size, at least 2 on each axis, as set in onSurfaceChanged.
     */
    private var viewW = 1
    private var viewH = 1

    /**
     * One triangle with corners (-1,-1), (3,-1) and (-1,3) covers the whole clip square from -1 to
     * 1, so a full-screen pass needs just three vertices.
     */
    private val screenTriangle = floatBuffer(floatArrayOf(-1f, -1f, 3f, -1f, -1f, 3f))
    /**
     * Two triangles, (0,0),(1,0),(0,1) and (1,0),(1,1),(0,1), covering the unit UV square of the
     * control bitmap.
     */
    private val uiUv = floatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 0f, 1f, 1f, 0f, 1f))

    /**
     * Stores a copy, so later edits to the caller's array don't reach the renderer; null clears
     * the warp.
     */
    fun setCorners(value: FloatArray?) { synchronized(cornerLock) { cornersNorm = value?.copyOf() } }

    private fun corners(): FloatArray? = synchronized(cornerLock) { cornersNorm?.copyOf() }

    /**
     * Runs on the GL thread for each new context. Textures come first because the SurfaceTexture
     * is built on videoTex, then the Surface is handed out, then the programs are linked.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        derivatives = (GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: "")
            .contains("GL_OES_standard_derivatives")
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // Dropped without deleting; drawAmbilight returns early while any is null, and
        // onSurfaceChanged, which GLSurfaceView calls after this, builds new ones.
        fboA = null; fboB = null; fboC = null; fboD = null

        videoTex = genTexture(external = true)
        uiTex = genTexture(external = false)
        // Frees any earlier SurfaceTexture and resets hasFrame, so nothing is drawn from the new
        // texture before its first frame.
        releaseSurface()
        surfaceTexture = SurfaceTexture(videoTex).apply {
            // Runs on the thread SurfaceTexture posts to, so it only bumps the counter under the
            // lock and requests a draw; updateTexImage itself runs in onDrawFrame on the GL
            // thread.
            setOnFrameAvailableListener {
                synchronized(frameLock) { pendingFrames++ }
                requestRender()
            }
        }
        val surface = Surface(surfaceTexture)
        onSurfaceReady?.invoke(surface)

        programFill = link(VERT_SCREEN, FRAG_FILL)
        programBlur = link(VERT_SCREEN, FRAG_BLUR)
        // fwidth gives the uv change per pixel, so in the AA variant smoothstep(-fw, fw, uv) ramps
        // alpha over about two pixels at each edge, reaching 0.5 exactly on it. Both variants
        // declare the same uniforms, so drawSharp doesn't need to know which one was linked.
        programSharp = link(VERT_SCREEN, if (derivatives) FRAG_SHARP_AA else FRAG_SHARP)
        programUi = link(VERT_UV, FRAG_UI)
        programSetup = link(VERT_SCREEN, FRAG_SETUP)
    }

    /**
     * Sizes below 2 are raised to 2; the divided framebuffer sizes are clamped again inside Fbo,
     * e.g. a width of 20 gives 20/16 = 1, which is raised to 2.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewW = width.coerceAtLeast(2)
        viewH = height.coerceAtLeast(2)
        rebuildFbos()
        requestRender()
    }

    /**
     * Each draw latches a pending frame, clears the screen to black, then draws setup or the three
     * play passes; every early return leaves only the black clear.
     */
    override fun onDrawFrame(gl: GL10?) {
        // Reads and resets the counter in one locked step, so a frame that arrives right after is
        // counted for the next draw.
        val consume = synchronized(frameLock) {
            val n = pendingFrames > 0; pendingFrames = 0; n
        }
        if (consume) {
            try {
                // The transform matrix is read after updateTexImage because it describes the image
                // just latched.
                surfaceTexture?.updateTexImage()
                surfaceTexture?.getTransformMatrix(texMatrix)
                hasFrame = true
            } catch (err: RuntimeException) {
                Log.e(TAG, "updateTexImage", err)
            }
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, viewW, viewH)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        if (!hasFrame || videoTex == 0) return

        // Play mode without corners still shows the plain frame instead of a black screen.
        if (mode == MODE_SETUP || corners() == null) {
            drawSetup()
            return
        }
        // Read again because setCorners may clear the value between the two calls; this copy is
        // the one every pass of the draw uses.
        val corners = corners() ?: return
        // If the corners give no homography or it can't be inverted, this draw shows only black.
        val uvToScreen = videoHomography(corners) ?: return
        val screenToUv = Homography.invert(uvToScreen) ?: return
        // The shaders need the screen-to-uv direction, so each fragment at vNorm finds the video
        // point it shows.
        val uvMat = Homography.glMatrix(screenToUv)
        // The ambilight fills the whole screen first; the sharp pass then covers it inside the
        // quad.
        drawAmbilight(uvMat)
        drawSharp(uvMat)
        if (showControls) drawControls(corners)
    }

    /**
     * Frees only the SurfaceTexture and its listener; programs, textures and framebuffers are not
     * deleted here.
     */
    fun release() = releaseSurface()

    // Setup mode: the full frame, no rectification.
    private fun drawSetup() {
        // drawSharp and drawControls disable blending when done, so this pass overwrites the
        // cleared screen.
        use(programSetup)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTex)
        uniform1i(programSetup, "uTex", 0)
        uniformMatrix4(programSetup, "uTexMatrix", texMatrix)
        drawScreenTriangle(programSetup)
    }

    // Soft ambilight: rectify the video into a quarter-size buffer, blur it down, draw it over the screen.
    private fun drawAmbilight(screenToUv: FloatArray) {
        // A missing buffer skips the whole ambilight; drawSharp still runs over the black clear.
        val a = fboA ?: return
        val b = fboB ?: return
        val c = fboC ?: return
        val d = fboD ?: return
        bind(a)
        use(programFill)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTex)
        uniform1i(programFill, "uTex", 0)
        uniformMatrix4(programFill, "uTexMatrix", texMatrix)
        uniformMatrix3(programFill, "uScreenToUv", screenToUv)
        drawScreenTriangle(programFill)
        // At 1080x1920 the ladder is A 270x480, B 135x240, C 67x120, then D back up to 135x240;
        // each step blurs while resampling, and linear filtering smooths the size changes.
        blurDown(programBlur, a.tex, b, 1f)
        blurDown(programBlur, b.tex, c, 1f)
        // Doubling the tap distance on the upsample to D widens the blur before it is stretched to
        // the screen.
        blurDown(programBlur, c.tex, d, 2f)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, viewW, viewH)
        GLES20.glDisable(GLES20.GL_BLEND)
        use(programBlur)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, d.tex)
        uniform1i(programBlur, "uTex", 0)
        // Blurs once more while stretching D over the screen; the offset is two texels of D, e.g.
        // 2/135 of the width.
        uniform2f(programBlur, "uOffset", 2f / d.w, 2f / d.h)
        drawScreenTriangle(programBlur)
    }

    // Sharp sample over the whole screen, alpha = inside-quad so the ambilight shows elsewhere.
    // With derivatives: anti-aliased edges.
    // Without them: a hard inside/outside cut.
    private fun drawSharp(screenToUv: FloatArray) {
        // Alpha 1 inside the quad replaces the ambilight, alpha 0 outside leaves it, and
        // fractional edge alpha from the AA shader mixes the two.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        use(programSharp)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTex)
        uniform1i(programSharp, "uTex", 0)
        uniformMatrix4(programSharp, "uTexMatrix", texMatrix)
        uniformMatrix3(programSharp, "uScreenToUv", screenToUv)
        drawScreenTriangle(programSharp)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private fun drawControls(corners: FloatArray) {
        // The bitmap reference is read once, so a swap by another thread during this draw can't
        // mix two bitmaps.
        val bitmap = controlBitmap ?: return
        val quad = Geometry.controlQuad(corners) ?: return
        // GLUtils.texImage2D puts the bitmap's top row at t = 0, so (0,0) is its top-left and goes
        // to the first point of quad.
        val bitmapUv = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
        // Maps bitmap uv into the same y-down 0..1 space as the corners, which VERT_UV then turns
        // into clip space.
        val uvToOverlay = Homography.solve(bitmapUv, quad) ?: return
        Homography.orientPositive(uvToOverlay, bitmapUv)
        // Uploads the whole bitmap on every draw that shows it, giving the texture the bitmap's
        // size.
        synchronized(bitmapLock) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uiTex)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)   // premultiplied alpha
        use(programUi)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uiTex)
        uniform1i(programUi, "uTex", 0)
        uniformMatrix3(programUi, "uH", Homography.glMatrix(uvToOverlay))
        uiUv.position(0)
        val a = GLES20.glGetAttribLocation(programUi, "aUv")
        GLES20.glEnableVertexAttribArray(a)
        GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 0, uiUv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        GLES20.glDisableVertexAttribArray(a)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Renders sourceTex into target with FRAG_BLUR; offsetScale is in texels of the target, so 1
     * with a 135-pixel-wide target samples 1/135 of the width away on each side.
     */
    private fun blurDown(program: Int, sourceTex: Int, target: Fbo, offsetScale: Float) {
        bind(target)
        use(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTex)
        uniform1i(program, "uTex", 0)
        uniform2f(program, "uOffset", offsetScale / target.w, offsetScale / target.h)
        drawScreenTriangle(program)
    }

    private fun videoHomography(corners: FloatArray): FloatArray? {
        // As in FRAG_SETUP, uv y = 1 is the top of the image, so this order sends the image's
        // top-left to the first corner and runs clockwise on screen.
        val videoCorners = floatArrayOf(0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f)
        val videoToScreen = Homography.solve(videoCorners, corners) ?: return null
        return Homography.orientPositive(videoToScreen, videoCorners)
    }

    private fun bind(fbo: Fbo) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.id)
        GLES20.glViewport(0, 0, fbo.w, fbo.h)
        // Passes into an FBO overwrite it without blending.
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    /**
     * Frees the old buffers first; called from onSurfaceChanged on every resize.
     */
    private fun rebuildFbos() {
        releaseFbos()
        // Integer division floors: a width of 1080 gives 270, 135, 67 and 135.
        fboA = Fbo(viewW / 4, viewH / 4)
        fboB = Fbo(viewW / 8, viewH / 8)
        fboC = Fbo(viewW / 16, viewH / 16)
        fboD = Fbo(viewW / 8, viewH / 8)
    }

    private fun releaseFbos() {
        fboA?.release(); fboA = null
        fboB?.release(); fboB = null
        fboC?.release(); fboC = null
        fboD?.release(); fboD = null
    }

    /**
     * The listener is detached before release so it no longer bumps pendingFrames or calls
     * requestRender.
     */
    private fun releaseSurface() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        surfaceTexture?.release()
        surfaceTexture = null
        hasFrame = false
    }

    private fun drawScreenTriangle(program: Int) {
        // glVertexAttribPointer reads from the buffer's current position, so it is reset before
        // every use, as uiUv is in drawControls.
        screenTriangle.position(0)
        val a = GLES20.glGetAttribLocation(program, "aPos")
        GLES20.glEnableVertexAttribArray(a)
        GLES20.glVertexAttribPointer(a, 2, GLES20.GL_FLOAT, false, 0, screenTriangle)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3)
        GLES20.glDisableVertexAttribArray(a)
    }

    private fun use(program: Int) = GLES20.glUseProgram(program)
    /**
     * Uniform locations are looked up by name on each call; an unknown name gives -1, which GL
     * ignores.
     */
    private fun uniform1i(p: Int, name: String, v: Int) = GLES20.glUniform1i(GLES20.glGetUniformLocation(p, name), v)
    private fun uniform2f(p: Int, name: String, x: Float, y: Float) = GLES20.glUniform2f(GLES20.glGetUniformLocation(p, name), x, y)
    private fun uniformMatrix3(p: Int, name: String, m: FloatArray) = GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(p, name), 1, false, m, 0)
    private fun uniformMatrix4(p: Int, name: String, m: FloatArray) = GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(p, name), 1, false, m, 0)

    /**
     * A color texture of at least 2x2 attached to its own framebuffer; passes render into id and
     * later passes sample tex.
     */
    private class Fbo(width: Int, height: Int) {
        val w = width.coerceAtLeast(2)
        val h = height.coerceAtLeast(2)
        val tex: Int
        val id: Int
        init {
            val t = IntArray(1)
            GLES20.glGenTextures(1, t, 0); tex = t[0]
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // Allocates storage only, with no pixel data; the first pass into the buffer fills it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            val f = IntArray(1)
            GLES20.glGenFramebuffers(1, f, 0); id = f[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0)
            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            // An incomplete buffer is only logged; the object is still kept and used.
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) Log.e(TAG, "FBO incomplete: $status")
            // Restores the default framebuffer, so construction leaves no offscreen target bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        fun release() {
            GLES20.glDeleteFramebuffers(1, intArrayOf(id), 0)
            GLES20.glDeleteTextures(1, intArrayOf(tex), 0)
        }
    }

    companion object {
        private const val TAG = "Trapezoid"
        /**
         * Any mode other than MODE_SETUP draws the warp when corners are set.
         */
        const val MODE_SETUP = 0
        const val MODE_PLAY = 1

        // Maps the overlay UV through uH; gl_Position.w = q, so GL divides by it and interpolates
        // vUv perspective-correctly, so the panel is sampled at aUv itself.
        private val VERT_UV = """
            attribute vec2 aUv;
            uniform mat3 uH;
            varying vec2 vUv;
            void main() {
                vec3 p = uH * vec3(aUv, 1.0);
                float q = p.z;
                vec2 n = p.xy / q;
                vec2 ndc = vec2(n.x * 2.0 - 1.0, 1.0 - n.y * 2.0);
                gl_Position = vec4(ndc * q, 0.0, q);
                vUv = aUv;
            }
        """.trimIndent()
        /**
         * Maps clip position to vNorm with (0,0) at the screen's top-left and (1,1) at
         * bottom-right: aPos (-1,1) gives uv (0,1) and vNorm (0,0).
         */
        private val VERT_SCREEN = """
            attribute vec2 aPos;
            varying vec2 vNorm;
            void main() {
                gl_Position = vec4(aPos, 0.0, 1.0);
                vec2 uv = aPos * 0.5 + 0.5;
                vNorm = vec2(uv.x, 1.0 - uv.y);
            }
        """.trimIndent()
        // Rectified video with edges clamped, as the ambilight source.
        private val FRAG_FILL = """
            #extension GL_OES_EGL_image_external : require
            precision highp float;
            varying vec2 vNorm;
            uniform samplerExternalOES uTex;
            uniform mat4 uTexMatrix;
            uniform mat3 uScreenToUv;
            void main() {
                vec3 p = uScreenToUv * vec3(vNorm, 1.0);
                vec2 uv = clamp(p.xy / p.z, 0.0, 1.0);
                vec2 st = (uTexMatrix * vec4(uv, 0.0, 1.0)).xy;
                gl_FragColor = texture2D(uTex, st);
            }
        """.trimIndent()
        // Center plus four diagonal taps; a larger uOffset widens the blur.
        private val FRAG_BLUR = """
            precision mediump float;
            varying vec2 vNorm;
            uniform sampler2D uTex;
            uniform vec2 uOffset;
            void main() {
                vec4 c = texture2D(uTex, vNorm) * 4.0;
                c += texture2D(uTex, vNorm + vec2(uOffset.x, uOffset.y));
                c += texture2D(uTex, vNorm + vec2(-uOffset.x, uOffset.y));
                c += texture2D(uTex, vNorm + vec2(uOffset.x, -uOffset.y));
                c += texture2D(uTex, vNorm + vec2(-uOffset.x, -uOffset.y));
                gl_FragColor = c / 8.0;
            }
        """.trimIndent()
        // Anti-aliased sharp pass: alpha fades smoothly across the quad's edges.
        private val FRAG_SHARP_AA = """
            #extension GL_OES_EGL_image_external : require
            #extension GL_OES_standard_derivatives : enable
            precision highp float;
            varying vec2 vNorm;
            uniform samplerExternalOES uTex;
            uniform mat4 uTexMatrix;
            uniform mat3 uScreenToUv;
            void main() {
                vec3 p = uScreenToUv * vec3(vNorm, 1.0);
                vec2 uv = p.xy / p.z;
                vec2 fw = fwidth(uv);
                float ax = smoothstep(-fw.x, fw.x, uv.x) * smoothstep(-fw.x, fw.x, 1.0 - uv.x);
                float ay = smoothstep(-fw.y, fw.y, uv.y) * smoothstep(-fw.y, fw.y, 1.0 - uv.y);
                vec2 st = (uTexMatrix * vec4(clamp(uv, 0.0, 1.0), 0.0, 1.0)).xy;
                vec3 color = texture2D(uTex, st).rgb;
                gl_FragColor = vec4(color, ax * ay);
            }
        """.trimIndent()
        // Fallback sharp pass (no standard derivatives): hard inside/outside.
        private val FRAG_SHARP = """
            #extension GL_OES_EGL_image_external : require
            precision highp float;
            varying vec2 vNorm;
            uniform samplerExternalOES uTex;
            uniform mat4 uTexMatrix;
            uniform mat3 uScreenToUv;
            void main() {
                vec3 p = uScreenToUv * vec3(vNorm, 1.0);
                vec2 uv = p.xy / p.z;
                float inside = step(0.0, uv.x) * step(uv.x, 1.0) * step(0.0, uv.y) * step(uv.y, 1.0);
                vec2 st = (uTexMatrix * vec4(clamp(uv, 0.0, 1.0), 0.0, 1.0)).xy;
                vec3 color = texture2D(uTex, st).rgb;
                gl_FragColor = vec4(color, inside);
            }
        """.trimIndent()
        /**
         * Samples the overlay bitmap at the perspective-correct vUv from VERT_UV.
         */
        private val FRAG_UI = """
            precision mediump float;
            varying vec2 vUv;
            uniform sampler2D uTex;
            void main() {
                gl_FragColor = texture2D(uTex, vUv);
            }
        """.trimIndent()
        /**
         * Undoes the y flip in vNorm, so the frame shows upright through uTexMatrix.
         */
        private val FRAG_SETUP = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vNorm;
            uniform samplerExternalOES uTex;
            uniform mat4 uTexMatrix;
            void main() {
                vec2 uv = vec2(vNorm.x, 1.0 - vNorm.y);
                vec2 st = (uTexMatrix * vec4(uv, 0.0, 1.0)).xy;
                gl_FragColor = texture2D(uTex, st);
            }
        """.trimIndent()

        /**
         * Gives either the external target used by SurfaceTexture or a plain 2D target, with
         * linear filtering and edge clamping.
         */
        private fun genTexture(external: Boolean): Int {
            val id = IntArray(1)
            GLES20.glGenTextures(1, id, 0)
            val t = if (external) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
            GLES20.glBindTexture(t, id[0])
            GLES20.glTexParameteri(t, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(t, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(t, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(t, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            return id[0]
        }

        /**
         * Returns 0 after logging on any compile or link failure.
         */
        private fun link(vertexSrc: String, fragmentSrc: String): Int {
            val vs = compile(GLES20.GL_VERTEX_SHADER, vertexSrc)
            val fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSrc)
            if (vs == 0 || fs == 0) {
                // Deleting 0 is ignored, so only the shader that compiled is freed.
                GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs)
                return 0
            }
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vs)
            GLES20.glAttachShader(program, fs)
            GLES20.glLinkProgram(program)
            // Attached shaders are only flagged here and freed with the program, whether or not
            // the link succeeded.
            GLES20.glDeleteShader(vs)
            GLES20.glDeleteShader(fs)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            if (status[0] == 0) {
                Log.e(TAG, GLES20.glGetProgramInfoLog(program))
                GLES20.glDeleteProgram(program)
                return 0
            }
            return program
        }

        /**
         * The log includes the full source, so a failing shader can be matched to its text.
         */
        private fun compile(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader) + "\n" + source)
                GLES20.glDeleteShader(shader)
                return 0
            }
            return shader
        }

        /**
         * Client-side vertex arrays need a direct buffer in native byte order; each float takes 4
         * bytes.
         */
        private fun floatBuffer(data: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(data)
                position(0)
            }
    }
}
