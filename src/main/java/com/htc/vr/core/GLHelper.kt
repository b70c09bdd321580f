/*
 * Builds the GL ES 2 pieces a renderer needs: direct float buffers for vertex data, taken from an
 * array or from a RectF as two triangles, and a linked program made from vertex and fragment
 * source. Every GL call is followed by checkError, so the first GL error throws a RuntimeException
 * at the call that raised it. A compile or link failure deletes the failed object and throws with
 * the driver's info log.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GLHelper {
    fun createDirectBuffer(data: FloatArray): FloatBuffer {
        // Four bytes per float, so a rect's 12 floats take 48 bytes. The buffer is direct and in
        // native order because GLES20 calls that take a Buffer read it that way.
        val buffer = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // put leaves the position at the end. Rewinding to 0 lets the reader start at the first
        // float; without it, remaining() would be 0.
        buffer.put(data).position(0)
        return buffer
    }

    /**
     * Two triangles covering the rect, in the vertex order of TextureRenderer.DEFAULT_POSITIONS.
     */
    fun createDirectBuffer(rect: RectF): FloatBuffer = createDirectBuffer(floatArrayOf(
            rect.left, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.top,
            rect.left, rect.bottom,
            rect.right, rect.bottom,
            rect.right, rect.top
    ))

    fun loadProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        val program = GLES20.glCreateProgram() ; checkError()
        GLES20.glAttachShader(program, vertexShader) ; checkError()
        GLES20.glAttachShader(program, fragmentShader) ; checkError()
        GLES20.glLinkProgram(program) ; checkError()
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0) ; checkError()
        if (status[0] == 0) {
            // The log is read before glDeleteProgram, because the log belongs to the program
            // object.
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw RuntimeException("failed to link program: $log")
        }
        // Once linked, the shaders can be flagged for deletion. They stay attached and are freed
        // along with the program.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type) ; checkError()
        GLES20.glShaderSource(shader, source) ; checkError()
        GLES20.glCompileShader(shader) ; checkError()
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0) ; checkError()
        if (status[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw RuntimeException("failed to compile shader: $log")
        }
        return shader
    }

    fun checkError() {
        val error = GLES20.glGetError()
        // For example, an error of 1280 prints as "GL error: 0x500".
        if (error != GLES20.GL_NO_ERROR) throw RuntimeException("GL error: 0x${Integer.toHexString(error)}")
    }
}
