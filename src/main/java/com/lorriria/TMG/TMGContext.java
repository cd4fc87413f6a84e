package com.lorriria.TMG;

import android.content.Context;

import com.lorriria.av.utils.QLog;
import com.lorriria.av.video.CameraHelper;
import com.lorriria.av.video.VideoRender;

/**
 * Loads the native library and hands the host's context to the camera and the renderer before the
 * video control is used.
 */
public class TMGContext extends ITMGContext
{
    private static final String TAG = "TMGContext";
    private TMGVideoCtrl mVideoCtrl;

    TMGContext(Context context)
    {
        QLog.i(TAG, String.format("TMGContext Construct called"));
        System.loadLibrary("tmgvideo");
        CameraHelper.GetInstance(context);
        VideoRender.setVideoRenderContext(context);
        mVideoCtrl = new TMGVideoCtrl(this);
    }

    public ITMGVideoCtrl GetVideoCtrl()
    {
        return mVideoCtrl;
    }
}
