/*
 * Draws camera preview frames, supplied as byte arrays, to the current GL surface and can draw
 * face landmark points on top. updatePreviewFrame hands over a frame and its size, while
 * setPreviewSize and onSurfaceChanged set the offscreen and on-screen sizes. draw runs with this
 * instance's GL context current and makes three passes. It uploads the luma and chroma planes as
 * two textures and draws them with the YUV program into mCameraFBO. It then copies that into
 * mLandmarkFBO and adds the landmark points, and finally draws the result to the surface, cropped
 * to fill it. updateFaceRectAndLandmarks maps landmark pixels into clip space for the next draw,
 * and release deletes the GL objects.
 */
package com.lorriria.av.video;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BaseFilter {
    /**
     * Full-viewport quad in clip space, ordered for GL_TRIANGLE_STRIP: bottom-right, bottom-left,
     * top-right, top-left.
     */
    static final float[] SQUARE_COORDS =
            {
                    1.0f, -1.0f,
                    -1.0f, -1.0f,
                    1.0f, 1.0f,
                    -1.0f, 1.0f
            };
    /**
     * Pairs with SQUARE_COORDS vertex by vertex, so the whole texture maps onto the quad without
     * flipping.
     */
    static final float[] TEXTURE_COORDS =
            {
                    1.0f, 0.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 1.0f
            };

    /**
     * The YUV program of this instance, which is built in this instance's GL context.
     */
    private int mCameraProgram = 0;
    private int mPreviewProgram;
    protected int mLandmarkProgram;

    /**
     * These are direct, native-order float buffers, as the Buffer form of glVertexAttribPointer
     * needs. TEXTURE_COORD_CROP starts as the full texture and is overwritten by onSurfaceChanged.
     */
    FloatBuffer VERTEX_BUF;
    FloatBuffer TEXTURE_COORD_BUF;
    FloatBuffer TEXTURE_COORD_CROP;

    /**
     * Size of both offscreen render buffers; draw recreates them whenever these values change.
     */
    protected int mPreviewWidth;
    protected int mPreviewHeight;
    /**
     * Used for the final viewport and when mapping landmarks to clip space.
     */
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    /**
     * Size of the current YUV frame. A change triggers initBuffer, and 0 means no frame is known.
     */
    protected int mYuvWidth;
    protected int mYuvHeight;

    private RenderBuffer mCameraFBO;
    private RenderBuffer mLandmarkFBO;

    /**
     * previewDataCache holds the newest frame from updatePreviewFrame until draw takes it.
     * previewDataCache2 keeps the frame last taken, so a draw without a new frame repeats it.
     */
    private byte[] previewDataCache;
    private byte[] previewDataCache2;
    /**
     * True only after updatePreviewFrame received positive sizes. Such a size always differs from
     * the initial or reset size of 0, so initBuffer has run and the upload buffers exist before
     * draw uses them.
     */
    private boolean mCanDraw;
    protected int mYtexId;
    protected int mUVtexId;

    /**
     * Heap buffers sized by initBuffer: Y holds width*height bytes and UV half of that.
     */
    private ByteBuffer mYByteBuffer;
    private ByteBuffer mUVByteBuffer;
    private ByteBuffer mMaskByteBuffer;

    //绘制数
    private static final int draw_num = HYConfig.landmark_num;
    //关键点
    private float[] mFaceLandmarks = new float[draw_num * 2 * 10];
    //人脸数量
    private int faceCount = 0;
    /**
     * mFaceLandmarks holds clip-space x,y pairs for up to 10 faces of draw_num points each.
     * mFaceLandmarksBuff is the direct copy handed to GL.
     */
    private FloatBuffer mFaceLandmarksBuff;

    /**
     * Needs a current GL context, because it compiles three programs and creates the Y and UV
     * textures.
     */
    public BaseFilter(Context context) {

        if (VERTEX_BUF == null) {
            // 顶点坐标
            VERTEX_BUF = ByteBuffer.allocateDirect(SQUARE_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            VERTEX_BUF.put(SQUARE_COORDS);
            ((Buffer) VERTEX_BUF).position(0);
        }

        if (TEXTURE_COORD_BUF == null) {
            // 纹理坐标
            TEXTURE_COORD_BUF = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            TEXTURE_COORD_BUF.put(TEXTURE_COORDS);
            ((Buffer) TEXTURE_COORD_BUF).position(0);
        }

        if (TEXTURE_COORD_CROP == null) {
            TEXTURE_COORD_CROP = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            TEXTURE_COORD_CROP.put(TEXTURE_COORDS);
            ((Buffer) TEXTURE_COORD_CROP).position(0);
        }

        mCameraProgram = GlUtil.createProgram(context, Raw.vertex_shader_texmat, Raw.fragment_shader_yuv);
        mPreviewProgram = GlUtil.createProgram(context, Raw.vertex_shader_base, Raw.fragment_shader);
        mLandmarkProgram = GlUtil.createProgram(context, Raw.vertex_shader_landmark, Raw.fragment_shader_landmark);

        // 4 bytes per float, 2 floats per point, draw_num points and 10 faces, matching the size
        // of mFaceLandmarks.
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 2 * draw_num * 10);
        bb.order(ByteOrder.nativeOrder());
        mFaceLandmarksBuff = bb.asFloatBuffer();

        mYtexId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        mUVtexId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * 设置Texture 尺寸大小
     */
    public void setPreviewSize(int width, int height) {
        // onSurfaceChanged reads these values, so the crop is skipped if they are still 0 when the
        // surface size arrives.
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Without a preview size the crop cannot be computed, so TEXTURE_COORD_CROP keeps its
        // previous values.
        if (mPreviewWidth == 0 || mPreviewHeight == 0) {
            return;
        }

        // Center-crop: the preview is scaled by the larger ratio so it covers the surface, and the
        // overflow is trimmed equally from both sides. Example: a 1000x1000 surface and a 1000x500
        // preview give sx 1, sy 2, s 2, mx 0.5 and my 0. That makes xScale 0.25, so x texture
        // coordinates run from 0.25 to 0.75, the middle half.
        float sx = 1.0f * mSurfaceWidth / mPreviewWidth;
        float sy = 1.0f * mSurfaceHeight / mPreviewHeight;
        float s = Math.max(sx, sy);

        float mx = 1 - mSurfaceWidth / (s * mPreviewWidth);
        float my = 1 - mSurfaceHeight / (s * mPreviewHeight);

        float xScale = mx / 2;
        float yScale = my / 2;

        // Same vertex order as TEXTURE_COORDS, with each edge pulled inward by the trim.
        float[] texCoord = {
                1 - xScale, 0.0f + yScale,
                0.0f + xScale, 0.0f + yScale,
                1 - xScale, 1 - yScale,
                0.0f + xScale, 1 - yScale,
        };
        TEXTURE_COORD_CROP.put(texCoord);
        ((Buffer) TEXTURE_COORD_CROP).position(0);
    }

    /**
     * Uploads the current Y and UV planes and binds them to texture units 0 and 1 for the YUV
     * program's samplers. mCameraProgram must already be in use, as draw arranges, because
     * glUniform1i sets the current program.
     */
    public void bindYuvData() {
        //使用YUV数据
        // bind the texture and use the raw byte as input
        ((Buffer) mYByteBuffer).position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYtexId);
        // Luma is uploaded at full size with one byte per texel.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mYuvWidth, mYuvHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mYByteBuffer);

        ((Buffer) mUVByteBuffer).position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mUVtexId);
        // Chroma is half size in each direction with two bytes per texel, so each interleaved pair
        // fills the two channels. Example: a 640x480 frame gives a 320x240 texture that reads
        // 153600 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, mYuvWidth / 2, mYuvHeight / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, mUVByteBuffer);

        // bind Y_TEXTURE
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYtexId);
        int yTextureHandle = GLES20.glGetUniformLocation(mCameraProgram, "y_texture");
        GLES20.glUniform1i(yTextureHandle, 0);

        // bind UV_TEXTURE
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mUVtexId);
        int uvTextureHandle = GLES20.glGetUniformLocation(mCameraProgram, "uv_texture");
        GLES20.glUniform1i(uvTextureHandle, 1);
    }

    /**
     * Sizes buffers for a 4:2:0 frame with one interleaved chroma plane. The lock is shared with
     * updateBuffer, so a resize cannot swap buffers in the middle of a copy.
     */
    private void initBuffer(int width, int height) {
        int bufferY = width * height;
        int bufferUV = bufferY / 2;
        int bufferMask = width * height;

        synchronized (this) {
            mYByteBuffer = ByteBuffer.allocate(bufferY);
            mUVByteBuffer = ByteBuffer.allocate(bufferUV);
            mMaskByteBuffer = ByteBuffer.allocate(bufferMask);
        }
    }

    /**
     * Stores only the array reference; the bytes are copied into the upload buffers later, inside
     * draw. Positive sizes enable drawing and reallocate the buffers on a size change. A -1 in
     * either size also clears the size and both cached frames, and any other non-positive size
     * just disables drawing.
     */
    public void updatePreviewFrame(byte[] data, int previewWidth, int previewHeight) {
        previewDataCache = data;

        if (previewWidth > 0 && previewHeight > 0) {
            if (previewWidth != mYuvWidth || previewHeight != mYuvHeight) {
                mYuvWidth = previewWidth;
                mYuvHeight = previewHeight;

                initBuffer(previewWidth, previewHeight);
            }

            mCanDraw = true;
        } else {
            if (previewWidth == -1 || previewHeight == -1) {
                mYuvWidth = 0;
                mYuvHeight = 0;
                previewDataCache = null;
                previewDataCache2 = null;
            }
            mCanDraw = false;
        }
    }

    /**
     * Takes the pending frame if there is one, then copies it only if its length is
     * width*height*3/2 for the current size, so a frame from before a resize is skipped. Example:
     * 640x480 needs 460800 bytes, split into 307200 Y and 153600 UV.
     */
    private void updateBuffer() {
        if (previewDataCache != null && previewDataCache.length > 0) {
            previewDataCache2 = previewDataCache;
            previewDataCache = null;
        }

        if (previewDataCache2 != null && previewDataCache2.length == mYuvWidth * mYuvHeight * 3 / 2) {
            // For a frame of that length, length/6*4 equals width*height and length/6*2 equals
            // half of that.
            int bufferY = previewDataCache2.length / 6 * 4;
            int bufferUV = previewDataCache2.length / 6 * 2;

            synchronized (this) {
                ((Buffer) mYByteBuffer).clear();
                ((Buffer) mUVByteBuffer).clear();
                mYByteBuffer.put(previewDataCache2, 0, bufferY);
                mUVByteBuffer.put(previewDataCache2, bufferY, bufferUV);
            }
        }
    }

    public final void draw(int textureId, float[] STMatrix) {
        if (!mCanDraw) {
            return;
        }
        updateBuffer();

        // Recreated whenever the preview size changes, so the offscreen pass always matches
        // mPreviewWidth x mPreviewHeight.
        if (mCameraFBO == null || mCameraFBO.getWidth() != mPreviewWidth || mCameraFBO.getHeight() != mPreviewHeight) {
            mCameraFBO = new RenderBuffer(mPreviewWidth, mPreviewHeight, GLES20.GL_TEXTURE0);
        }
        // Pass 1 draws the Y and UV textures with the YUV program into mCameraFBO, passing
        // STMatrix as uTexMatrix.
        GLES20.glUseProgram(mCameraProgram);

        bindYuvData();
        // 传递顶点坐标
        int aPositionHandle = GLES20.glGetAttribLocation(mCameraProgram, "aPosition");
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        GLES20.glVertexAttribPointer(
                aPositionHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                VERTEX_BUF
        );
        // 传递纹理坐标
        int aTextureCoordHandle = GLES20.glGetAttribLocation(mCameraProgram, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(aTextureCoordHandle);
        GLES20.glVertexAttribPointer(
                aTextureCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                TEXTURE_COORD_BUF
        );
        int aTextureMatrixHandle = GLES20.glGetUniformLocation(mCameraProgram, "uTexMatrix");
        GLES20.glUniformMatrix4fv(aTextureMatrixHandle, 1, false, STMatrix, 0);

        mCameraFBO.bind();

        // The offscreen passes use the preview size as the viewport, not the surface size.
        GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Draw texture
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        mCameraFBO.unbind();

        // 使用Preview 的 Shader 将相机纹理绘制到 mLandmarkFBO
        if (mLandmarkFBO == null || mLandmarkFBO.getWidth() != mPreviewWidth || mLandmarkFBO.getHeight() != mPreviewHeight) {
            mLandmarkFBO = new RenderBuffer(mPreviewWidth, mPreviewHeight, GLES20.GL_TEXTURE0);
        }
        mLandmarkFBO.bind(); // bind new RenderBuffer

        GLES20.glUseProgram(mPreviewProgram);
        // Draw
        onBindGlslValue(mPreviewProgram, GLES20.GL_TEXTURE_2D, mCameraFBO.getTexId(), VERTEX_BUF, TEXTURE_COORD_BUF);

        GLES20.glViewport(0, 0, mPreviewWidth, mPreviewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); // Draw new Texture
        // Draw Texture
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Landmarks are drawn in green over the copy, so the last pass shows them on the surface.
        if (faceCount > 0) {
            ((Buffer) mFaceLandmarksBuff).clear();
            // Only the first faceCount*draw_num x,y pairs are uploaded. They are already in clip
            // space from updateFaceRectAndLandmarks and are drawn as single points.
            mFaceLandmarksBuff.put(mFaceLandmarks, 0, faceCount * draw_num * 2);
            ((Buffer) mFaceLandmarksBuff).position(0);
            GLES20.glUseProgram(mLandmarkProgram);
            int aLandmarkHandle = GLES20.glGetAttribLocation(mLandmarkProgram, "aPosition");
            GLES20.glEnableVertexAttribArray(aLandmarkHandle);
            GLES20.glVertexAttribPointer(aLandmarkHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mFaceLandmarksBuff);
            int previewColorHandle = GLES20.glGetUniformLocation(mLandmarkProgram, "previewColor");
            GLES20.glUniform3f(previewColorHandle, 0.0f, 1.0f, 0.0f);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, faceCount * draw_num);
        }

        mLandmarkFBO.unbind(); // unbind new RenderBuffer

        // render to surface
        GLES20.glUseProgram(mPreviewProgram);
        // Pass 3 draws mLandmarkFBO to the surface with TEXTURE_COORD_CROP, so the image fills the
        // surface as computed in onSurfaceChanged.
        onBindGlslValue(mPreviewProgram, GLES20.GL_TEXTURE_2D, mLandmarkFBO.getTexId(), VERTEX_BUF, TEXTURE_COORD_CROP);

        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); // Draw new Texture
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Binds textureId with the full-texture coordinates, for subclasses that draw with their own
     * program.
     */
    protected void onBindFilterGlslValue(int program, int textureId) {
        onBindGlslValue(program, GLES20.GL_TEXTURE_2D, textureId, VERTEX_BUF, TEXTURE_COORD_BUF);
    }

    /**
     * Uses texture unit 2, which leaves units 0 and 1 to the Y and UV textures. It then attaches
     * the given vertex and texture coordinate buffers to the program's aPosition and
     * aTextureCoord.
     */
    private void onBindGlslValue(int program, int textureType, int texId, FloatBuffer vertexBuffer, FloatBuffer coordBuffer) {
        int texHandle = GLES20.glGetUniformLocation(program, "uTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(textureType, texId);
        GLES20.glUniform1i(texHandle, 2);

        //传递顶点坐标
        int aPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(aPositionHandle);
        GLES20.glVertexAttribPointer(
                aPositionHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                vertexBuffer
        );

        //传递纹理坐标
        int aTextureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(aTextureCoordHandle);
        GLES20.glVertexAttribPointer(
                aTextureCoordHandle,
                2,
                GLES20.GL_FLOAT,
                false,
                2 * 4,
                coordBuffer
        );
    }

    /**
     * Deletes this instance's programs, textures and render buffers.
     */
    public void release() {
        // Deletes GL objects, so it needs the context they were created in. mLandmarkProgram and
        // the texture ids keep their old values afterwards.
        GLES20.glDeleteProgram(mCameraProgram);
        GLES20.glDeleteProgram(mPreviewProgram);
        GLES20.glDeleteProgram(mLandmarkProgram);
        GLES20.glDeleteTextures(2, new int[] {mYtexId, mUVtexId}, 0);
        if (mCameraFBO != null) {
            mCameraFBO.release();
        }
        if (mLandmarkFBO != null) {
            mLandmarkFBO.release();
        }
        mCameraProgram = 0;
        mPreviewProgram = 0;
    }

    //更新人脸框和关键点
    public void updateFaceRectAndLandmarks(int faceCount, float[] landmarks) {
        //faceCount  人脸数量
        this.faceCount = faceCount;
        //绘制人脸点的适应屏幕点
        //这里使用adjustToScreenPointsMin
        landmarks = adjustToScreenPointsMin(landmarks);

        // adjustToScreenPointsMin rewrites the caller's array in place. A null or empty array
        // leaves mFaceLandmarks unchanged, but faceCount has already been set above.
        if (landmarks == null) return;
        // landmarks must hold at least faceCount*draw_num x,y pairs, and mFaceLandmarks has room
        // for 10 faces.
        for (int i = 0; i < this.faceCount; i++) {
            for (int j = 0; j < draw_num; j++) {
                int index = i * draw_num * 2 + j * 2;
                // Converts screen pixels to clip space, flipping y because screen y grows
                // downward. On a 1080x1920 surface, (540, 0) becomes (0, 1), the top center.
                float x = landmarks[index] / mSurfaceWidth * 2 - 1;
                float y = (1 - landmarks[index + 1] / mSurfaceHeight) * 2 - 1;
                mFaceLandmarks[index] = x;
                mFaceLandmarks[index + 1] = y;
            }
        }
    }

    //自适应等比缩小   (缩小时做出等比缩放   保持人脸点在屏幕范围内)
    public float[] adjustToScreenPointsMin(float[] ld) {
        // Maps landmark pixels from preview-image space to surface pixels, using the same cover
        // scale as the crop in onSurfaceChanged.
        int screenWidth = mSurfaceWidth;
        int screenHeight = mSurfaceHeight;
        int imgWidth = mPreviewWidth;
        int imgHeight = mPreviewHeight;
        if (ld == null || ld.length == 0) return null;
        // A surface that is relatively taller than the image is scaled by height and centered
        // horizontally; otherwise it is scaled by width and centered vertically. Example: a
        // 1000x2000 surface and a 1000x1000 image take this branch with scale 2. So x 0 becomes
        // 500 - 500*2 = -500, in the trimmed area, and y 100 becomes 200.
        if (screenHeight / (float) screenWidth >= imgHeight / (float) imgWidth) {
            float scale = screenHeight / (float) imgHeight;
            for (int i = 0; i < ld.length / 2; i++) {
                float x = imgWidth / 2.0f - ld[2 * i];
                float y = ld[2 * i + 1];
                ld[2 * i] = screenWidth / 2.0f - x * scale;
                ld[2 * i + 1] = y * scale;
            }
        } else {
            float scale = screenWidth / (float) imgWidth;
            for (int i = 0; i < ld.length / 2; i++) {
                float x = ld[2 * i];
                float y = imgHeight / 2.0f - ld[2 * i + 1];
                ld[2 * i] = x * scale;
                ld[2 * i + 1] = screenHeight / 2.0f - y * scale;
            }
        }
        // Returns the same array that was passed in, now holding surface pixels.
        return ld;
    }

}
