/*
 * Plays the host's side of one capture and prints instead of asserting: it builds an activity,
 * registers two cameras, grants the camera permission and fetches the video control through
 * ITMGContext. It then starts capture on the first listed camera with a printing callback, idles
 * the loopers so the camera thread can act, prints the chosen image size, and finally stops
 * capture and removes the callback.
 */
package com.cydaro.milliongame;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Size;

import com.lorriria.TMG.ITMGContext;
import com.lorriria.TMG.ITMGVideoCtrl;
import com.lorriria.av.video.CameraHelper;
import com.lorriria.av.video.ITMGVideoDataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.List;

/**
 * The game's part, as its Unity engine would play it, in a Robolectric activity: the device has two
 * cameras on Robolectric's camera service. Start it with `mvn -q test -Dtest=CameraCaptureExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cameras go onto the camera service before the SDK is created below.
        addCamera(activity, "0");
        addCamera(activity, "1");
        // The player allows the game to use the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // GetInstance keeps the first context it is given, so within one JVM every later caller
        // shares the instance built on this activity.
        ITMGVideoCtrl videoCtrl = ITMGContext.GetInstance(activity).GetVideoCtrl();
        List<String> cameras = videoCtrl.GetCameraDeviceList();
        System.out.println("GetCameraDeviceList: " + cameras);
        System.out.println("GetCameraDeviceListCount: " + videoCtrl.GetCameraDeviceListCount());

        ITMGVideoDataCallback callback = new ITMGVideoDataCallback() {
            @Override
            public void OnVideoDataCallback(int reserved, int eRotation, int width, int height, long gTrackingIndex, byte[] data, int length) {
                System.out.println("frame " + width + "x" + height + ", " + length + " bytes");
            }
        };
        videoCtrl.RegisterLocalVideoDataCallback(callback);
        GLSurfaceView view = new GLSurfaceView(activity);
        // cameras.get(0) is a name from GetCameraDeviceList, such as LENS_FACING_FRONT in
        // TMGVideoCtrlTest, not a raw id like "0".
        videoCtrl.EnableCameraCapture(true, cameras.get(0), view);
        // Opening the camera and configuring the session run on loopers, so the image size is read
        // only after they have run.
        idleLoopers();
        System.out.println("capture on " + cameras.get(0) + ", image size: "
                + CameraHelper.GetInstance().getImgWidth() + "x" + CameraHelper.GetInstance().getImgHeight());

        videoCtrl.EnableCameraCapture(false, cameras.get(0), view);
        videoCtrl.UnRegisterLocalVideoDataCallback(callback);
        System.out.println("capture stopped");
    }

    /** Adds a camera whose stream configuration map offers a few output sizes. */
    public static void addCamera(Context context, String id) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only the stream configuration map is set; its four sizes, deliberately out of order, are
        // the candidates the capture size is chosen from.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(640, 480))
                        .addOutputSize(new Size(1920, 1080))
                        .addOutputSize(new Size(1280, 960))
                        .addOutputSize(new Size(2560, 1440))
                        .build());
        // The camera is added, under the given id, to the shadow of this context's CameraManager.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** Lets the camera thread open the camera and configure the session. */
    public static void idleLoopers() {
        // A single pass in which each looper is idled once; anything posted to a looper that was
        // already passed stays queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}
