/*
 * Declares the video control operations: turning camera capture on or off with a preview view,
 * listing camera devices, and registering or removing callbacks for local video data.
 */
package com.lorriria.TMG;

import android.opengl.GLSurfaceView;

import com.lorriria.av.video.ITMGVideoDataCallback;

import java.util.List;

public abstract class ITMGVideoCtrl
{
    public abstract int EnableCameraCapture(boolean enable, String deviceId, GLSurfaceView view);

    public abstract List<String> GetCameraDeviceList();

    public abstract int GetCameraDeviceListCount();

    public abstract int RegisterLocalVideoDataCallback(ITMGVideoDataCallback callback);

    public abstract int UnRegisterLocalVideoDataCallback(ITMGVideoDataCallback callback);
}
