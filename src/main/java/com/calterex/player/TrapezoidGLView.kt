package com.calterex.player

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

/**
 * GLSurfaceView that hosts the trapezoid renderer.
 * Render mode is WHEN_DIRTY; the renderer requests frames explicitly.
 */
class TrapezoidGLView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    /**
     * In WHEN_DIRTY mode a frame is drawn only when the renderer invokes this callback.
     */
    val renderer: TrapezoidRenderer = TrapezoidRenderer {
        requestRender()
    }

    init {
        setEGLContextClientVersion(2)
        // RGBA8 with a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        // The client version and config chooser must be set before this call, and the render mode
        // after it.
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        preserveEGLContextOnPause = true
    }
}
