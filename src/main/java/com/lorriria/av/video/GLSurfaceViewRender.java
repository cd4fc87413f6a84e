/*
 * Draws camera frames held in an external OES texture through a BaseFilter, running on a
 * GLSurfaceView's rendering thread. onSurfaceCreated builds the texture, the SurfaceTexture that
 * receives frames and the filter. onSurfaceChanged applies the pending preview size stored by
 * updatePreviewSize, along with the surface size. onDrawFrame latches the newest frame, flips its
 * transform, and hands the texture, the matrix and any NV21 buffer from setYUVData to the filter.
 * The listener passed in hears of each new frame so the owner can request a render;
 * updateLandmarks and switchCamera use the filter, so they need onSurfaceCreated to have run.
 */
package com.lorriria.av.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceViewRender implements GLSurfaceView.Renderer {
    private static final String TAG = "GLSurfaceViewRender";
    private Context mContext;

    private int mPreviewWidth;
    private int mPreviewHeight;

    private SurfaceTexture mCameraSurfaceTexture;
    private int mCameraTextureId;
    private final float[] mSTMatrix = new float[16];

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private byte[] mNv21Data;

    private SurfaceTexture.OnFrameAvailableListener mFrameAvailableListener;

    private BaseFilter mFilter;

    /**
     * Pending preview size from updatePreviewSize; copied into mPreviewWidth and mPreviewHeight on
     * the next onSurfaceChanged.
     */
    private int mtmpPreviewHeight;

    private  int mtmpPreviewWidth;

    private Camera.PreviewCallback mcb;

    public GLSurfaceViewRender(Context context, SurfaceTexture.OnFrameAvailableListener listener) {
        mContext = context.getApplicationContext();
        mFrameAvailableListener = listener;
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        mtmpPreviewHeight = 0;
        mtmpPreviewWidth = 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mCameraTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mCameraSurfaceTexture = new SurfaceTexture(mCameraTextureId);
        mCameraSurfaceTexture.setOnFrameAvailableListener(mFrameAvailableListener);
        // A new filter is made on every surface creation; notifyPausing releases the previous one.
        mFilter = new BaseFilter(mContext);
        // With no size applied yet, the pending size is taken with width and height exchanged;
        // onSurfaceChanged later reassigns them unexchanged.
        if(mPreviewHeight == 0 || mPreviewWidth == 0) {
            mPreviewHeight = mtmpPreviewWidth;
            mPreviewWidth = mtmpPreviewHeight;

        }
        mFilter.setPreviewSize(mPreviewWidth, mPreviewHeight);
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mPreviewWidth = mtmpPreviewWidth;
        mPreviewHeight = mtmpPreviewHeight;
        mFilter.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mFilter.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
    }


    public void updatePreviewSize(int width, int height){
        mtmpPreviewWidth = width;
        mtmpPreviewHeight = height;
    }

    public void switchCamera(Camera.PreviewCallback cb) {
        mFilter.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mFilter.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
    }

    public void setYUVData(byte[] nv21data) {
        // Keeps the caller's array without copying; VideoRender reuses one buffer, so each later
        // preview frame changes what the next draw reads.
        mNv21Data = nv21data;

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Must run on the GL thread with the context current; latches the newest camera image into
        // mCameraTextureId.
        mCameraSurfaceTexture.updateTexImage();
        mCameraSurfaceTexture.getTransformMatrix(mSTMatrix);

        if(mNv21Data != null) {
            mFilter.updatePreviewFrame(mNv21Data, mPreviewWidth,mPreviewHeight);
        }
        // Flip the texture vertically
        mSTMatrix[5] = -mSTMatrix[5];
        // The texture coordinate becomes v' = -s*v + (1 - t); under an identity matrix (s=1, t=0)
        // v=0 maps to 1 and v=1 maps to 0.
        mSTMatrix[13] = 1-mSTMatrix[13];

        mFilter.draw(mCameraTextureId, mSTMatrix);
    }

    public void notifyPausing() {
        // mFilter is null until onSurfaceCreated has run, so pausing before the first surface does
        // nothing.
        if (mFilter != null) {
            mFilter.release();
        }
    }

    public void updateLandmarks(int faceCount, float[] data){
        mFilter.updateFaceRectAndLandmarks(faceCount,data);
    }

}
