/*
 * Draws a texture across a quad built from two triangles. The constructor target picks the sampler
 * type: external OES textures get samplerExternalOES, and any other target gets sampler2D. The
 * class follows the same initialize, render, terminate order as the triangle renderer, guarded by
 * the initialized flag. By default the position and texture-coordinate buffers form a full-screen
 * quad, and they can be replaced on each instance or passed to a single render call.
 */
package com.htc.vr.core

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer

class TextureRenderer(private val mTarget: Int = GLES20.GL_TEXTURE_2D) {

    companion object {
        /**
         * Six x,y vertices that cover clip space from -1 to +1 as two triangles sharing the
         * diagonal from (-1,-1) to (+1,+1). The buffer is a read-only view so callers cannot
         * change the shared default.
         */
        val DEFAULT_POSITIONS: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
                -1f, +1f,
                -1f, -1f,
                +1f, +1f,
                -1f, -1f,
                +1f, -1f,
                +1f, +1f
        )).asReadOnlyBuffer()

        /**
         * One s,t pair per position, in the same order. For example, position (-1,+1) gets (0,1)
         * and position (+1,-1) gets (1,0).
         */
        val DEFAULT_TEXCOORDINATES: FloatBuffer = GLHelper.createDirectBuffer(floatArrayOf(
                0f, 1f,
                0f, 0f,
                1f, 1f,
                0f, 0f,
                1f, 0f,
                1f, 1f
        )).asReadOnlyBuffer()
    }

    var initialized = false
        private set

    private var mProgram: Int = 0

    private var aPosition: Int = 0
    private var aTexCoordinate: Int = 0
    private var uTexture: Int = 0

    // part of internal states, modifiable
    var positionBuffer: FloatBuffer = DEFAULT_POSITIONS
    /**
     * Both buffers must hold at least six x,y pairs because render always draws six vertices. GL
     * reads them when the draw happens.
     */
    var texCoordinatesBuffer: FloatBuffer = DEFAULT_TEXCOORDINATES

    fun initialize()
    {
        check(!initialized)
        initialized = true

        // The vertex shader is the same in both branches. Only the external target adds the
        // GL_OES_EGL_image_external directive and the samplerExternalOES type.
        mProgram = if (mTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            GLHelper.loadProgram("""attribute vec2 aPosition;              
attribute vec2 aTexCoordinate;         
varying vec2 vTexCoordinate;           
void main() {                          
  vTexCoordinate = aTexCoordinate;     
  gl_Position = vec4(aPosition, 0, 1); 
}""","""#extension GL_OES_EGL_image_external : require        
precision mediump float;                              
uniform samplerExternalOES uTexture;                  
varying vec2 vTexCoordinate;                          
void main() {                                         
  gl_FragColor = texture2D(uTexture, vTexCoordinate); 
}""")
        } else {
            GLHelper.loadProgram("""attribute vec2 aPosition;              
attribute vec2 aTexCoordinate;         
varying vec2 vTexCoordinate;           
void main() {                          
  vTexCoordinate = aTexCoordinate;     
  gl_Position = vec4(aPosition, 0, 1); 
}""","""precision mediump float;                              
uniform sampler2D uTexture;                           
varying vec2 vTexCoordinate;                          
void main() {                                         
  gl_FragColor = texture2D(uTexture, vTexCoordinate); 
}""")
        }

        aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition") ; GLHelper.checkError()
        aTexCoordinate = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate") ; GLHelper.checkError()
        uTexture = GLES20.glGetUniformLocation(mProgram, "uTexture") ; GLHelper.checkError()
    }

    fun terminate()
    {
        check(initialized)
        initialized = false

        GLES20.glDeleteProgram(mProgram) ; GLHelper.checkError()
        mProgram = 0
    }

    /**
     * textureID must name a texture of the constructor's target. When position or texCoords is
     * omitted, render uses the instance buffers.
     */
    fun render(textureID: Int, position: FloatBuffer = positionBuffer, texCoords: FloatBuffer = texCoordinatesBuffer)
    {
        check(initialized)

        GLES20.glUseProgram(mProgram) ; GLHelper.checkError()
        GLES20.glEnableVertexAttribArray(aPosition) ; GLHelper.checkError()
        GLES20.glEnableVertexAttribArray(aTexCoordinate) ; GLHelper.checkError()
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, position) ; GLHelper.checkError()
        GLES20.glVertexAttribPointer(aTexCoordinate, 2, GLES20.GL_FLOAT, false, 0, texCoords) ; GLHelper.checkError()
        // Binds the texture on unit 0 and sets uTexture to 0 so the sampler reads that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0) ; GLHelper.checkError()
        GLES20.glBindTexture(mTarget, textureID) ; GLHelper.checkError()
        GLES20.glUniform1i(uTexture, 0) ; GLHelper.checkError()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6) ; GLHelper.checkError()
        // Unbinding the texture, disabling both attributes and clearing the program restore the
        // context for other renderers.
        GLES20.glBindTexture(mTarget, 0) ; GLHelper.checkError()
        GLES20.glDisableVertexAttribArray(aTexCoordinate) ; GLHelper.checkError()
        GLES20.glDisableVertexAttribArray(aPosition) ; GLHelper.checkError()
        GLES20.glUseProgram(0) ; GLHelper.checkError()
    }
}
