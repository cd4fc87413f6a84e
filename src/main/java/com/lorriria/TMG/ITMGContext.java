package com.lorriria.TMG;

import android.content.Context;

/**
 * The SDK's entry point for the host: one context a process, which hands out the video control.
 */
public abstract class ITMGContext
{
    public enum ITMG_IMG_FORMAT
    {
        NV21,
    }

    /**
     * The ordinal counts clockwise quarter turns.
     */
    public enum ITMG_IMG_ORIENTATION
    {
        ORIENTATION_0,
        ORIENTATION_90,
        ORIENTATION_180,
        ORIENTATION_270,
    }

    private static TMGContext mSelf = null;

    /**
     * The context is used only for the first call; later calls return the same instance.
     */
    public static ITMGContext GetInstance(Context context)
    {
        if (mSelf == null)
        {
            mSelf = new TMGContext(context);
        }
        return mSelf;
    }

    public abstract ITMGVideoCtrl GetVideoCtrl();
}
