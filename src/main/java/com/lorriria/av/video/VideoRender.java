/*
 * A GLSurfaceView subclass, reachable through the lazy singleton GetInstance, that owns one
 * GLSurfaceViewRender and attaches it to whichever GLSurfaceView setmGLSurfaceView names. Camera
 * frames arriving on the renderer's SurfaceTexture call onFrameAvailable, which requests a render
 * on that current view. NV21 preview bytes go through onPreviewFrame into a reused buffer that the
 * renderer draws. Views already given the renderer are remembered by weak reference, so
 * setRenderer is not called on them again; the other helpers rotate NV21 buffers, write bytes to a
 * file and convert NV21 to a Bitmap.
 */
package com.lorriria.av.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.View;

import com.lorriria.av.utils.QLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

public class VideoRender extends GLSurfaceView  implements SurfaceTexture.OnFrameAvailableListener {

    private static VideoRender mSelf = null;

    /**
     * Static, so every constructor call replaces it; GetInstance builds the singleton from
     * whichever context was stored last.
     */
    private static Context mContext = null;

    private static String LOG_TAG = "VideoRender";

    private GLSurfaceViewRender mRenderer;

    /**
     * The view that currently draws; held weakly so this object does not keep a detached view
     * alive.
     */
    private WeakReference<GLSurfaceView> mCameraGlsurfaceView = null;

    /**
     * Every view that has received mRenderer through setRenderer, compared by identity in
     * ifContain.
     */
    private HashSet<WeakReference<GLSurfaceView>>  mGLSurfaceViewSet = new HashSet<WeakReference<GLSurfaceView>>();

    public VideoRender(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public VideoRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public static void setVideoRenderContext(Context ctx){
        mContext = ctx;
    }

    /**
     * Returns null when neither a constructor nor setVideoRenderContext has stored a context;
     * otherwise creates the instance on the first call and returns that same instance afterwards.
     */
    public static VideoRender GetInstance() {
        if (mContext == null){
            QLog.e(LOG_TAG, String.format("GetInstance GetInstance called with error:mcontect = null"));
            return null;
        }

        if (mSelf == null) {
            mSelf = new VideoRender(mContext);
        }

        return mSelf;
    }

    public boolean ifRender(){
        if(mCameraGlsurfaceView !=null && mCameraGlsurfaceView.get() !=null) {
            return true;
        }
        return false;
    }

    public void setmGLSurfaceView(GLSurfaceView glSurfaceView,int width,int height){

        // The size is stored even when the view is null, and it takes effect at the renderer's
        // next onSurfaceChanged.
        mRenderer.updatePreviewSize(width,height);
       // A null view is wrapped rather than ignored, so ifRender returns false and frame callbacks
       // stop requesting renders.
       if(glSurfaceView == null) {
           mCameraGlsurfaceView = new WeakReference<GLSurfaceView>(glSurfaceView);
           return;
        }
        // GLSurfaceView allows setRenderer only once per view, so a view already in the set is
        // just made current again.
        if (!ifContain(glSurfaceView)) {
            // When another view already holds the renderer, the filter is released before the
            // renderer moves; the new view's onSurfaceCreated then builds a fresh filter.
            if(mGLSurfaceViewSet.size() >= 1) {
                mRenderer.notifyPausing();
            }
            mCameraGlsurfaceView = new WeakReference<GLSurfaceView>(glSurfaceView);
            mCameraGlsurfaceView.get().setEGLContextClientVersion(2);
            mCameraGlsurfaceView.get().setRenderer(mRenderer);
            // Draws only on requestRender, which onFrameAvailable issues for each camera frame.
            mCameraGlsurfaceView.get().setRenderMode(RENDERMODE_WHEN_DIRTY);
            mGLSurfaceViewSet.add(mCameraGlsurfaceView);
        }else {
            mCameraGlsurfaceView = new WeakReference<>(glSurfaceView);
        }
        setGLSufaceViewVisibility(glSurfaceView);
    }


    private boolean ifContain(GLSurfaceView glSurfaceView){

        // A cleared reference returns null from get, so it never matches a non-null view but stays
        // in the set.
        Iterator<WeakReference<GLSurfaceView>> iter = mGLSurfaceViewSet.iterator();
        while (iter.hasNext()) {
            WeakReference<GLSurfaceView> view = iter.next();
            if (view.get() == glSurfaceView)
                return true;
        }
        return  false;
    }

    // Toggles visibility so the view gets laid out again, then restores it
    public void setGLSufaceViewVisibility( GLSurfaceView view) {

        int savedVisibility = view.getVisibility();
        view.setVisibility(View.VISIBLE);
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(savedVisibility);
    }

    private void init() {
        // This view gets the renderer only if it is later passed to setmGLSurfaceView; passing
        // this as the listener routes every new camera frame to onFrameAvailable.
        setEGLContextClientVersion(2);
        mRenderer = new GLSurfaceViewRender(getContext(), this);
    }

    @Override
    public void onResume() {
    }

    public GLSurfaceViewRender getRender(){
        return mRenderer;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Called on whatever thread SurfaceTexture delivers on; without a live current view the
        // frame is not drawn.
        if (ifRender()) {
            mCameraGlsurfaceView.get().requestRender();
        }
    }

    public void requestRenderfromCam(){

        // Assumes setmGLSurfaceView ran with a live view: the reference is null before that call,
        // and get() returns null after a null view or collection, and either case throws here.
        mCameraGlsurfaceView.get().requestRender();
    }

    @Override
    public void onPause() {
        // Only a view that setmGLSurfaceView gave the renderer has a GL thread to queue on and
        // to pause.
        if (ifContain(this)) {
            // Queued before super.onPause so the filter release runs on the GL thread, where its
            // context is current.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.notifyPausing();
                }
            });

            super.onPause();
        }
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    private  int mFrameCount = 0;

    private byte[] mCameraData;

    OrientationEventListener mOrientationListener;

    public void onPreviewFrame(byte[] nv21, int w, int h) {

        if(nv21 != null) {
            // Reallocates only when the frame length changes, so a steady preview reuses one
            // buffer; a null frame keeps the previous bytes and still passes them on.
            if(mCameraData == null || mCameraData.length != nv21.length ){
                mCameraData = new byte[nv21.length];
            }
            System.arraycopy(nv21,0,mCameraData,0,nv21.length);
        }
        // The renderer holds this same array, so each copy updates what its next onDrawFrame
        // reads.
        mRenderer.setYUVData(mCameraData);
        mFrameCount ++;
    }


    /**
     * Rotates an n-by-n byte square in place by 90 degrees clockwise: the first pass swaps row i
     * with row n-1-i, and the second transposes across the diagonal. For n=2, [a b; c d] becomes
     * [c d; a b], then [c a; d b]; input must hold at least n*n bytes.
     */
    public void rotate(byte[] input, int n, int startx, int starty) {

        for(int i = 0; i < n/2; i++){
            for (int j = 0; j < n; ++j) {
                int orig = i*n+j;
                byte temp = input[orig];
                int index = (n-i-1)*n+j;
                input[orig] = input[index];
                input[index] = temp;
            }
        }

        for(int i = 0; i < n; i++){
            for (int j = 0; j < i; ++j) {
                int orig = i*n+j;
                byte temp = input[orig];
                int index = j*n+i;
                input[orig] = input[index];
                input[index] = temp;
            }
        }
    }

    /**
     * 270度旋转+镜像翻转
     */
    private byte[] rotateYUVDegree270AndMirror(byte[] src, int width,
                                               int height) {
        // Output is width*height luma bytes followed by half as many chroma bytes, and the chroma
        // loop steps two columns at a time, assuming even width and height.
        byte[] rotateYuv = new byte[width * height * 3 / 2];
        int n = 0;
        // Luma is read column by column starting from the rightmost, each column bottom to top;
        // for width=4 and height=2 the output starts src[7], src[3], src[6], src[2].
        for (int j = width - 1; j >= 0; j--) {
            for (int i = 0, k = (height - 1) * width + j; i < height; i++, k -= width) {
                rotateYuv[n++] = src[k];
            }
        }
        int offset = width * height;
        // Chroma is read in byte pairs (k-1, k) per interleaved column, rightmost pair first and
        // rows bottom to top, keeping each pair's byte order.
        for (int j = width - 1; j > 0; ) {
            for (int i = 0, k = (height / 2 - 1) * width + j + offset; i < height / 2; i++, k -= width) {
                rotateYuv[n++] = src[k - 1];
                rotateYuv[n++] = src[k];
            }
            j -= 2;
        }
        return rotateYuv;
    }

    /**
     * Creates missing parent directories and returns false if that fails or if opening or writing
     * throws; a failure on close is ignored and the result stays true.
     */
    public static boolean save2File(String filePath, byte[] data) {
        OutputStream fout = null;
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            if(dir != null && !dir.exists()){
                if(!dir.mkdirs()){
                    return false;
                }
            }
            fout = new FileOutputStream(file);
            fout.write(data);
            fout.flush();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    private byte[] rotateYUVDegree90(byte[] src, int width, int height) {
        byte[] rotateYuv = new byte[width * height * 3 / 2];
        int n = 0;
        // Each source column, left to right, becomes an output row read bottom to top, which is a
        // clockwise quarter turn; for width=4 and height=2 the output starts src[4], src[0],
        // src[5], src[1].
        for (int j = 0; j < width; j++) {
            for (int i = height - 1; i >= 0; i--) {
                rotateYuv[n++] = src[i * width + j];
            }
        }

        int offset = width * height;
        // Chroma columns advance two bytes at a time so each interleaved pair moves together, with
        // rows again read bottom to top.
        for (int j = 0; j < width; j += 2) {
            for (int i = height / 2 - 1; i >= 0; i--) {
                rotateYuv[n++] = src[offset + i * width + j];
                rotateYuv[n++] = src[offset + i * width + j + 1];
            }
        }

        return rotateYuv;
    }

    /**

     即public final static int NV21 = 0x11；

     即public final static int NV16 = 0x10;

     即public final static int RGB_565 = 4;

     即public final static int JPEG = 256;

     即public final static int YUY2 = 0x14;



     */
    public Bitmap NV21ToRGBABitmap(byte[] imgData,int w, int h){
        // Null strides let YuvImage derive row strides from the width; the whole frame is
        // compressed to JPEG at quality 100 and decoded back, so the Bitmap passes through lossy
        // compression.
        YuvImage img = new YuvImage(imgData,ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compressToJpeg(new Rect(0, 0, w, h), 100, stream);
        byte[]imgBuf = stream.toByteArray();
        return BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
    }
}
