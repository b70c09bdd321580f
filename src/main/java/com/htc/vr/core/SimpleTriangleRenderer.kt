/*
 * Draws one fixed triangle in a flat colour over a cleared screen with OpenGL ES 2.0. initialize
 * compiles the shader pair and looks up the attribute and uniform locations, render uses them on
 * each frame, and terminate deletes the program. The initialized flag enforces that order through
 * check, which throws IllegalStateException on misuse. Every GL call here needs a current GL
 * context on the calling thread.
 */
package com.htc.vr.core

import android.opengl.GLES20

/**
 * Three x,y pairs in clip space; glVertexAttribPointer reads them from this client buffer at draw
 * time.
 */
private val VERTICES = GLHelper.createDirectBuffer(floatArrayOf(
        -0.5f, -0.5f,
        0.5f, -0.5f,
        0.0f, 0.5f
))

private const val VERTEX_SHADER = """attribute vec2 aPosition;              
void main(){                           
  gl_Position = vec4(aPosition, 0, 1); 
}"""

private const val FRAGMENT_SHADER = """precision mediump float; 
uniform vec4 uColor;     
void main(){             
  gl_FragColor = uColor; 
}"""

class SimpleTriangleRenderer {
    var initialized = false
        private set

    private var mProgram: Int = 0

    private var aPosition: Int = 0
    private var uColor: Int = 0

    fun initialize() {
        // Calling initialize a second time without terminate in between throws
        // IllegalStateException.
        check(!initialized)
        initialized = true

        mProgram = GLHelper.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER)

        aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        GLHelper.checkError()
        uColor = GLES20.glGetUniformLocation(mProgram, "uColor");
        GLHelper.checkError()
    }

    fun terminate() {
        check(initialized)
        initialized = false

        GLES20.glDeleteProgram(mProgram)
        GLHelper.checkError()
        mProgram = 0
    }

    fun render() {
        check(initialized)

        // Clears to opaque blue; the triangle is then drawn over it in cyan (0, 1, 1, 1).
        GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f) ; GLHelper.checkError()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT) ; GLHelper.checkError()

        GLES20.glUseProgram(mProgram) ; GLHelper.checkError()

        // Stride 0 means the x,y pairs are tightly packed.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT,
                false, 0, VERTICES) ; GLHelper.checkError()
        GLES20.glEnableVertexAttribArray(aPosition) ; GLHelper.checkError()

        GLES20.glUniform4f(uColor, 0.0f, 1.0f, 1.0f, 1.0f) ; GLHelper.checkError()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3) ; GLHelper.checkError()

        // Disabling the attribute and unbinding the program leave the shared context as render
        // found it for other renderers.
        GLES20.glDisableVertexAttribArray(aPosition) ; GLHelper.checkError()
        GLES20.glUseProgram(0) ; GLHelper.checkError()
    }
}
