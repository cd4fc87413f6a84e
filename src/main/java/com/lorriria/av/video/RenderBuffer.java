/*
 * Wraps one GL framebuffer with an RGBA texture as its colour target: the constructor builds both
 * on the current GL context, callers bracket draws with bind and unbind and sample the result
 * through getTexId, and release deletes both.
 */
package com.lorriria.av.video;

import android.opengl.GLES20;

/**
 * An off-screen framebuffer whose colour attachment is an RGBA texture of the given size. Draws
 * between bind() and unbind() land in that texture.
 */
public class RenderBuffer {
    private int mWidth;
    private int mHeight;
    private int mTexId;
    private int mFrameBufferId;

    public RenderBuffer(int width, int height, int activeTextureUnit) {
        mWidth = width;
        mHeight = height;

        // createTexture leaves the new texture bound on this unit, so the unit still holds it
        // after construction.
        GLES20.glActiveTexture(activeTextureUnit);
        mTexId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        // Null data only reserves width x height RGBA storage; the texture's contents stay
        // undefined until something is drawn into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        mFrameBufferId = frameBuffers[0];
        // The attachment goes to whichever framebuffer is bound, hence bind first; unbind then
        // returns to framebuffer 0, not to any earlier binding.
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexId, 0);
        unbind();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTexId() {
        return mTexId;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[] {mFrameBufferId}, 0);
        GLES20.glDeleteTextures(1, new int[] {mTexId}, 0);
    }
}
