/*
 * Implements the video control API by forwarding each call to a matching native method.
 * EnableCameraCapture also reads the camera image size from CameraHelper and passes it, along with
 * the GLSurfaceView, to the VideoRender singleton. EnableCameraCapture,
 * RegisterLocalVideoDataCallback and UnRegisterLocalVideoDataCallback return 0 regardless of the
 * native result.
 */
package com.lorriria.TMG;

import android.opengl.GLSurfaceView;

import com.lorriria.av.video.CameraHelper;
import com.lorriria.av.video.ITMGVideoDataCallback;
import com.lorriria.av.video.VideoRender;

import java.util.List;

public class TMGVideoCtrl extends ITMGVideoCtrl
{
    private static final String TAG = "VideoCtrl";
    private TMGContext mTmgContext;

    TMGVideoCtrl(TMGContext tmgContext)
    {
        this.mTmgContext = tmgContext;
    }

    public int EnableCameraCapture(boolean enable, String deviceId, GLSurfaceView view)
    {
        nativeEnableCameraCapture(enable, deviceId);
        // The size is read after the native call, and setmGLSurfaceView receives the height before
        // the width.
        int imgHeight = CameraHelper.GetInstance().getImgHeight();
        int imgWidth = CameraHelper.GetInstance().getImgWidth();
        VideoRender.GetInstance().setmGLSurfaceView(view, imgHeight, imgWidth);
        return 0;
    }

    public List<String> GetCameraDeviceList()
    {
        return nativeGetCameraDeviceList();
    }

    public int GetCameraDeviceListCount()
    {
        // Native code is asked for the whole list again and the result is counted.
        return nativeGetCameraDeviceList().size();
    }

    public int RegisterLocalVideoDataCallback(ITMGVideoDataCallback callback)
    {
        nativeRegisterLocalVideoDataCallback(callback);
        return 0;
    }

    public int UnRegisterLocalVideoDataCallback(ITMGVideoDataCallback callback)
    {
        nativeUnRegisterLocalVideoDataCallback(callback);
        return 0;
    }

    public native int nativeEnableCameraCapture(boolean enable, String deviceId);

    public native List nativeGetCameraDeviceList();

    public native int nativeRegisterLocalVideoDataCallback(ITMGVideoDataCallback callback);

    public native int nativeUnRegisterLocalVideoDataCallback(ITMGVideoDataCallback callback);
}
